/*
 * Home screen: it shows the saved profile and coin balance from the default SharedPreferences,
 * then refreshes the profile with a POST to Constant.INSTA_URL. Anonymous Firebase sign-in runs in
 * the background, and its callback sets is_auth. Most navigation buttons and the contact button do
 * nothing until that flag is true. Each navigation also bumps a stored counter in
 * ShowInterstitialAds, and that counter decides when an interstitial loads and when the rating
 * prompt appears. The preference keys written here ("is_usersaved", "username",
 * "last_contact_date", "is_rated", the counter) are the state this screen shares with the others.
 */
package com.talrolia.cheaplike;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.talrolia.cheaplike.utils.CircleTransform;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;
    private TextView txtCoins;
    private TextView txtUsername;
    private TextView txtFollowers;
    private TextView txtPosts;
    private ImageView imgLogout;
    private ImageView imgUserPic;
    private Button btnLikesSend;
    private Button btnFollowersSend;
    private Button btnStoryViewsSend;
    private Button btnViewsSend;
    private Button btnBuyCoins;
    private FloatingActionButton fabContact;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private RequestQueue queue;
    private Methods methods;
    /**
     * Becomes true only in the successful sign-in callback and is never reset here, so a failed
     * sign-in leaves the gated buttons inert for this activity's lifetime.
     */
    private Boolean is_auth = false;
    /**
     * Created once in onCreate; its listener shows the ad as soon as a load completes, so
     * ShowInterstitialAds only has to call loadAd.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive fullscreen flags are set before the layout is inflated so content is laid out
        // behind the hidden system bars from the start.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        //Google AdMob
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Showing from onAdLoaded means every load that succeeds goes straight to the
                // screen; loads start only in ShowInterstitialAds.
                mInterstitialAd.show();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        txtCoins = findViewById(R.id.txtCoins_Main);
        txtUsername = findViewById(R.id.txtUsername_Main);
        txtFollowers = findViewById(R.id.txtFollowers_Main);
        txtPosts = findViewById(R.id.txtPosts_Main);
        imgLogout = findViewById(R.id.imgLogout_Main);
        imgUserPic = findViewById(R.id.imgUserPic_Main);
        btnLikesSend = findViewById(R.id.btnLikesSend);
        btnFollowersSend = findViewById(R.id.btnFollowerSend);
        btnStoryViewsSend = findViewById(R.id.btnStoryViewsSend);
        btnViewsSend = findViewById(R.id.btnViewsSend);
        btnBuyCoins = findViewById(R.id.btnBuyCoins);
        fabContact = findViewById(R.id.fabContact);
        methods = new Methods(MainActivity.this);
        mAuth = FirebaseAuth.getInstance();
        AdView mAdView = findViewById(R.id.adView_Main);
        // The banner loads only while "remove_ads" is absent or false; nothing in this file writes
        // that key.
        if (!preferences.getBoolean("remove_ads", false)) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build();
            mAdView.loadAd(adRequest);
        }

        //Setup Firebase
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The callback runs asynchronously, so taps made before it arrives hit the is_auth
                // guard and are ignored without feedback.
                if (task.isSuccessful()) {
                    // Sign in success
                    Log.d("Main", "signInAnonymously:success");
                    mAuth.getCurrentUser();
                    is_auth = true;

                } else {
                    Log.w("Main", "signInAnonymously:failure", task.getException());

                }
            }
        });

        //Logout
        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout only clears "is_usersaved"; the cached username, counts and picture URL
                // stay stored until the next successful refresh overwrites them.
                editor = preferences.edit();
                editor.putBoolean("is_usersaved", false);
                editor.apply();
                // CLEAR_TOP with SINGLE_TOP reuses an existing UserSelectActivity in the back
                // stack and drops activities above it, and finish() removes this screen too.
                startActivity(new Intent(MainActivity.this, UserSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });

        //Refresh Coins
        txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance", 0)));
        // Cached values are drawn first so the screen has content before the network refresh
        // answers; missing counts fall back to "0".
        txtUsername.setText(preferences.getString("username", ""));
        txtFollowers.setText(getString(R.string.s_followers, preferences.getString("follower_count", "0")));
        txtPosts.setText(getString(R.string.s_posts, preferences.getString("post_count", "0")));
        Picasso.get().load(preferences.getString("profile_pic_url", "")).transform(new CircleTransform()).into(imgUserPic);

        txtCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads "balance" on tap, so a value stored since onCreate appears without
                // leaving the screen.
                txtCoins.setText("");
                txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance", 0)));
            }
        });

        // A refresh runs on every create, and tapping the profile picture repeats it.
        RefreshUserInformations();

        imgUserPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RefreshUserInformations();
            }
        });

        //Navigate
        btnLikesSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every gated button follows this pattern: start the target screen, then count the
                // navigation for ads and rating.
                if (is_auth)
                {
                    startActivity(new Intent(MainActivity.this, SelectPostActivity.class));
                    ShowInterstitialAds();
                }
            }
        });

        btnFollowersSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_auth)
                {
                    startActivity(new Intent(MainActivity.this, SendFollowerActivity.class));
                    ShowInterstitialAds();
                }
            }
        });

        btnStoryViewsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_auth)
                {
                    startActivity(new Intent(MainActivity.this, SendStoryViewsActivity.class));
                    ShowInterstitialAds();
                }
            }
        });

        btnViewsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_auth)
                {
                    startActivity(new Intent(MainActivity.this, SelectVideoActivity.class));
                    ShowInterstitialAds();
                }
            }
        });

        btnBuyCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buying coins is the one navigation not gated by is_auth, though it still counts
                // toward ads and the rating prompt.
                startActivity(new Intent(MainActivity.this, BuyCoinsActivity.class));
                ShowInterstitialAds();
            }
        });

        //Contact
        fabContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_auth)
                {
                    // The contact dialog also waits for sign-in, but the rating flow can open the
                    // same dialog without that check.
                    ShowReportDialog();
                }
            }
        });
    }

    /**
     * Counts every navigation in a persistent counter, then decides whether to load an
     * interstitial and whether to ask for a rating.
     */
    public void ShowInterstitialAds()
    {
        editor = preferences.edit();
        // The counter is incremented before any check, so the first navigation sees 1.
        editor.putInt("interstitial_ads_count", preferences.getInt("interstitial_ads_count", 0) + 1);
        editor.apply();
        // apply() updates the in-memory preferences at once, so this read already sees the new
        // count. If SHOW_AD_FREQ were 5, counts 1, 6, 11 and so on would load an ad.
        if (preferences.getInt("interstitial_ads_count", 0) % Constant.SHOW_AD_FREQ == 1)
        {
            if (!preferences.getBoolean("remove_ads", false))
            {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build();
                mInterstitialAd.loadAd(adRequest);
            }
        }

        // The prompt fires only at the exact counts SHOW_RATE_DIALOG or 40. Because the counter
        // only grows, each of those counts is reached once unless preferences are cleared, and a
        // 5-star rating stops later prompts.
        if (!preferences.getBoolean("is_rated", false))
        {
            if (preferences.getInt("interstitial_ads_count", 0) == Constant.SHOW_RATE_DIALOG || preferences.getInt("interstitial_ads_count", 0) == 40)
            {
                RateUs();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen redraws the stored balance and re-checks the ban flag. The
        // profile is not refetched here.
        txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance", 0)));
        CheckBanned();
    }

    /**
     * Blanks the follower and post labels, then posts the stored username. On success it stores
     * and redraws the profile. A private account is sent back to user selection, as in logout.
     */
    public void RefreshUserInformations()
    {
        txtPosts.setText("");
        txtFollowers.setText("");
        // The app's one request queue serves every call, including each tap on the profile picture.
        queue = Methods.GetQueue(this);
        // The username goes out as a form parameter from getParams below, read from preferences
        // when Volley builds the body.
        StringRequest request = new StringRequest(Request.Method.POST, Constant.INSTA_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONObject node = obj.getJSONObject("graphql");
                    JSONObject user = node.getJSONObject("user");
                    String userid = user.getString("id");
                    String username = user.getString("username");
                    // Counts are kept as strings because they feed straight into the %s format
                    // resources.
                    String follower_count = user.getJSONObject("edge_followed_by").getString("count");
                    String post_count = user.getJSONObject("edge_owner_to_timeline_media").getString("count");
                    String profile_pic_url = user.getString("profile_pic_url");
                    Boolean is_private = user.getBoolean("is_private");
                    Boolean is_verified = user.getBoolean("is_verified");

                    // For a private account none of the fetched fields are stored, and
                    // "is_usersaved" is cleared, so user selection is shown again.
                    if (is_private)
                    {
                        Toast.makeText(MainActivity.this, getString(R.string.account_private), Toast.LENGTH_SHORT).show();
                        editor = preferences.edit();
                        editor.putBoolean("is_usersaved", false);
                        editor.apply();
                        startActivity(new Intent(MainActivity.this, UserSelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }
                    else {
                        // Values are stored first and then read back for display, so the labels
                        // always match what later screens will read.
                        editor = preferences.edit();
                        editor.putBoolean("is_usersaved", true);
                        editor.putBoolean("is_private", is_private);
                        editor.putBoolean("is_verified", is_verified);
                        editor.putString("userid", userid);
                        editor.putString("username", username);
                        editor.putString("follower_count", follower_count);
                        editor.putString("post_count", post_count);
                        editor.putString("profile_pic_url", profile_pic_url);
                        editor.apply();
                        txtUsername.setText(preferences.getString("username", ""));
                        txtFollowers.setText(getString(R.string.s_followers, preferences.getString("follower_count", "0")));
                        txtPosts.setText(getString(R.string.s_posts, preferences.getString("post_count", "0")));
                        Picasso.get().load(preferences.getString("profile_pic_url", "")).transform(new CircleTransform()).into(imgUserPic);
                    }

                } catch (JSONException e) {
                    // Any missing key or malformed body lands here; the follower and post labels
                    // stay blank because they were cleared before the request.
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the labels also stay blank, while the username and picture
                // keep their cached values.
                Toast.makeText(MainActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", preferences.getString("username", ""));
                return params;
            }
        };

        // 5000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 5000 ms; worst case is about 10 s before the error toast.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Shows a blocking message when the "banned" flag is set; nothing in this file writes that
     * flag.
     */
    public void CheckBanned()
    {
        if (preferences.getBoolean("banned", false))
        {
            ProgressDialog banned = new ProgressDialog(MainActivity.this);
            banned.setMessage(getString(R.string.banned));
            // Non-cancelable with no dismiss call here, so once shown the dialog covers the screen
            // for as long as this activity lives.
            banned.setCancelable(false);
            banned.show();
        }
    }

    /**
     * Contact form: only its cancel and send labels close it, because the dialog is not
     * cancelable.
     */
    private void ShowReportDialog(){
        final Dialog report = new Dialog(this);
        report.setContentView(R.layout.dialog_report_question);
        report.setCancelable(false);
        report.show();

        final EditText editmessage = report.findViewById(R.id.editmessage_ContactDialog);
        TextView cancel = report.findViewById(R.id.txtcancel_ContactDialog);
        TextView send = report.findViewById(R.id.txtsend_ContactDialog);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                report.cancel();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs both a trimmed message strictly longer than MIN_MESSAGE_CHARACTER
                // and a "date_short" number above the stored "last_contact_date". If date_short is
                // 12 and the last send stored 11, the send passes and stores 12, so a second send
                // while date_short is still 12 gets the too-much toast.
                if (editmessage.getText().toString().trim().length() > Constant.MIN_MESSAGE_CHARACTER
                        && Integer.valueOf(preferences.getString("date_short", "")) > preferences.getInt("last_contact_date", 0))
                {
                    Intent send = new Intent(Intent.ACTION_SENDTO);
                    String uriText;

                    String subject = "Contact";
                    // The user's text comes first, then the device's ANDROID_ID and this package
                    // name, appended to every message.
                    String message = editmessage.getText().toString().trim() + "\n\n\n\nPlease do not delete the following information.\n" +
                            "Device ID: " + Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID) + "\n" + "This email has been sent via " + getPackageName();

                    // ACTION_SENDTO with a mailto: URI targets mail apps, and NEW_TASK starts the
                    // composer in its own task.
                    uriText = "mailto:" + Constant.SUPPORT_EMAIL;
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, subject);
                    send.putExtra(Intent.EXTRA_TEXT, message);
                    send.setData(Uri.parse(uriText));
                    send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(send);
                    // The date is stored right after the composer is launched, whether or not the
                    // user actually sends the mail.
                    editor = preferences.edit();
                    editor.putInt("last_contact_date", Integer.valueOf(preferences.getString("date_short", "")));
                    editor.apply();
                    report.dismiss();
                }
                else if (Integer.valueOf(preferences.getString("date_short", "")) <= preferences.getInt("last_contact_date", 0))
                {
                    Toast.makeText(MainActivity.this, getString(R.string.message_too_much), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.message_to_short), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Rating prompt. Every rating change is sent as a OneSignal tag. Only a rating above 4 sets
     * "is_rated" and opens the store page; 4 or less thanks the user and opens the contact form.
     * Either way this dialog closes.
     */
    private void RateUs(){
        final Dialog rating = new Dialog(this);
        rating.setContentView(R.layout.dialog_rate);
        // Only outside touches are blocked; the dialog is still cancelable, so the back key closes
        // it without a rating.
        rating.setCanceledOnTouchOutside(false);
        rating.show();

        RatingBar ratingBar = rating.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                //Tags
                OneSignal.sendTag("rate", "" + v);

                // 5.0 passes and 4.0 does not; "is_rated" is set only on this branch.
                if (v > 4)
                {
                    //Rate
                    editor = preferences.edit();
                    editor.putBoolean("is_rated", true);
                    editor.apply();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    rating.dismiss();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.thanks_for_rating), Toast.LENGTH_LONG).show();
                    // A low rating leaves "is_rated" unset, so the prompt can appear again at the
                    // other threshold count.
                    ShowReportDialog();
                    rating.dismiss();
                }
            }
        });
    }
}
