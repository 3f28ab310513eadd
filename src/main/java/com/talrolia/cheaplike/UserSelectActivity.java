/*
 * Login screen that takes a username, looks up its public profile on the server and saves the
 * profile to default shared preferences before opening MainActivity. onCreate starts OneSignal
 * push notifications, loads a web page in a WebView, and on each finished page load bumps a
 * counter that decides when an interstitial ad is requested; the ad shows itself as soon as it
 * loads. The login button needs the agreement box ticked and a non-empty username, then calls
 * RequestUserControle, which shows a blocking progress dialog, posts the username and parses the
 * returned user object. Private accounts are refused and nothing is saved; public ones are stored
 * and the screen finishes.
 */
package com.talrolia.cheaplike;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.google.android.gms.ads.InterstitialAd;
import com.onesignal.OneSignal;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSelectActivity extends AppCompatActivity {


    private EditText editUserName;
    private CheckBox checkBoxAgreement;
    private Button btnLogin;
    private TextView txtAgreement;

    private SharedPreferences preferences;
    /**
     * Shared between the page-load counter and the profile save; each use takes a fresh edit()
     * first.
     */
    private SharedPreferences.Editor editor;

    private RequestQueue queue;
    private Methods methods;

    private WebView webView;

    private InterstitialAd mInterstitialAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky fullscreen: system bars stay hidden until the user swipes from an edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_main);
        setContentView(R.layout.activity_user_select);
        getSupportActionBar().hide();

        //onesignal init
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editUserName = findViewById(R.id.edtUserName_userselect);
        checkBoxAgreement = findViewById(R.id.checkboxAgreement_userselect);
        btnLogin = findViewById(R.id.btnLogin_userselect);
        txtAgreement = findViewById(R.id.txtAgreement_userselect);
        webView = findViewById(R.id.webview_userselect);
        //set textview link clickable
        txtAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        // Lets links inside the checkbox label be tapped, like those in the agreement text.
        checkBoxAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        methods = new Methods(this);
        // Runs Methods' connectivity check before any request is made.
        methods.InternetAvailable();

        //admob
        mInterstitialAd = new InterstitialAd(this);
        // The interstitial's unit id comes from the string resources; no ad is requested here,
        // only when the page-load counter below allows.
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the ad as soon as it finishes loading, so requesting one is enough to
                // display it.
                mInterstitialAd.show();
            }
        });

        //load website
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                editor = preferences.edit();
                // apply writes to the in-memory preferences at once, so the read just below
                // already sees the incremented count.
                editor.putInt("interstitial_ads_count",preferences.getInt("interstitial_ads_count",0)+1);
                editor.apply();
                // Requests an ad when the count leaves remainder 1 after division by SHOW_AD_FREQ
                // and ads are not removed; with a frequency of 3, page loads 1, 4, 7 and so on
                // would qualify.
                if ((preferences.getInt("interstitial_ads_count",0)%Constant.SHOW_AD_FREQ==1)&&(!preferences.getBoolean("remove_ads",false))){
                    //load ad, shown once loaded
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build();
                    mInterstitialAd.loadAd(adRequest);
                }
            }
        });
        webView.loadUrl("https://site.example");

        //user control
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check runs on the untrimmed text; the trimmed username is what is
                // sent.
                if (checkBoxAgreement.isChecked() && (editUserName.getText().length()>0)) {

                    RequestUserControle(editUserName.getText().toString().trim());

                }else {
                    // When both checks fail, the missing username message takes priority over the
                    // agreement one.
                    if (editUserName.getText().length()<1){
                        Toast.makeText(UserSelectActivity.this, getString(R.string.username_notentered),Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(UserSelectActivity.this, getString(R.string.confidentiality_notaccepted),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }//onCreate end

    //request

    public void RequestUserControle(final String _username) {
        // Not cancelable, so the user cannot act until a callback dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        queue = Methods.GetQueue(this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.INSTA_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try {
                            // Expects the user fields under graphql.user; any missing key or
                            // non-JSON body throws JSONException and is reported as user not
                            // found.
                            JSONObject json_object = new JSONObject(response).getJSONObject("graphql").getJSONObject("user");

                            String userid = json_object.getString("id");
                            String username = json_object.getString("username");
                            // getString returns the count as text, and it is stored as a string
                            // preference.
                            String follower_count = json_object.getJSONObject("edge_followed_by").getString("count");
                            String post_count = json_object.getJSONObject("edge_owner_to_timeline_media").getString("count");
                            String profile_pic_url = json_object.getString("profile_pic_url");
                            Boolean is_private = json_object.getBoolean("is_private");
                            Boolean is_verified = json_object.getBoolean("is_verified");


                            // Private accounts get only a toast: nothing is saved and the screen
                            // stays open.
                            if (is_private){
                                Toast.makeText(UserSelectActivity.this, getResources().getString(R.string.account_private), Toast.LENGTH_SHORT).show();
                            }else {
                                editor = preferences.edit();
                                editor.putBoolean("is_usersaved", true);
                                // Only public accounts reach this branch, so is_private is always
                                // saved as false.
                                editor.putBoolean("is_private", is_private);
                                editor.putBoolean("is_verified", is_verified);
                                editor.putString("userid", userid);
                                editor.putString("username", username);
                                editor.putString("follower_count", follower_count);
                                editor.putString("post_count", post_count);
                                // This URL is what the order screens load as the profile image.
                                editor.putString("profile_pic_url", profile_pic_url);
                                editor.apply();

                                Intent intent = new Intent(UserSelectActivity.this, MainActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the
                                // task, and finish removes this screen from the back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }

                            // Runs for both the private and the saved case, after finish has been
                            // requested.
                            progressDialog.dismiss();
                            }

                            catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(UserSelectActivity.this, getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network or server failures only close the dialog and ask to retry; the form
                // stays as entered.
                Toast.makeText(UserSelectActivity.this, getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", _username);
                return params;
            }
        };
        // Nine-second timeout per attempt, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(9000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With the banned flag set the request is never queued, so neither callback runs to
        // dismiss the dialog.
        if (!preferences.getBoolean("banned",false)){
            queue.add(stringRequest);
        }
    }
}
