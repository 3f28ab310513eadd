/*
 * A coin shop screen that sells six consumable coin packs through the in-app billing library and
 * grants free coins for watched rewarded video ads. A purchase flows from a pack button to the
 * billing flow, then to onProductPurchased, then to ControlePurchase. That method asks a
 * validation URL about the purchase token and, only on a true "status", credits coins and records
 * the purchase through Methods. Balance, ad-removal flag and reward counters live in the default
 * SharedPreferences, and the coin label is re-read from the "balance" key after every credit. The
 * BillingProcessor must be released in onDestroy and must see activity results before the
 * superclass does.
 */
package com.talrolia.cheaplike;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyCoinsActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private TextView txtCoins;
    private Button btnCoin10, btnCoin50, btnCoin100, btnCoin200, btnCoin500, btnCoin1000;
    private BillingProcessor bp;
    /**
     * Holds the validation server's verdict. It starts false and is only overwritten when a
     * response carries a "status" key.
     */
    private Boolean purchaseStatus = false;
    /**
     * Reassigned to a fresh Volley queue on every ControlePurchase call.
     */
    private RequestQueue queue;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private Methods methods;
    private RewardedVideoAd mRewardedVideoAd;
    private Button btnRewards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky fullscreen: the status bar is hidden and comes back only briefly on a
        // swipe.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_main);
        setContentView(R.layout.activity_buy_coins);
        getSupportActionBar().hide();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        methods = new Methods(this);

        bp = new BillingProcessor(this, getString(R.string.google_license_key), this);
        // Each coin product is consumed before initialize() so that an earlier purchase of the
        // same pack does not block buying it again.
        bp.consumePurchase("coin10");
        bp.consumePurchase("coin50");
        bp.consumePurchase("coin100");
        bp.consumePurchase("coin200");
        bp.consumePurchase("coin500");
        bp.consumePurchase("coin1000");
        bp.initialize();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        btnRewards = findViewById(R.id.btnRewards_BuyCoins);
        btnCoin10 = findViewById(R.id.btnCoin10_BuyCoins);
        btnCoin50 = findViewById(R.id.btnCoin50_BuyCoins);
        btnCoin100 = findViewById(R.id.btnCoin100_BuyCoins);
        btnCoin200 = findViewById(R.id.btnCoin200_BuyCoins);
        btnCoin500 = findViewById(R.id.btnCoin500_BuyCoins);
        btnCoin1000 = findViewById(R.id.btnCoin1000_BuyCoins);
        txtCoins = findViewById(R.id.txtCoins_BuyCoins);
        // Shows the stored balance, which is 0 when no balance has been saved yet.
        txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance",0)));

        AdView mAdView = findViewById(R.id.adView_buyCoins);
        // The banner is requested only while "remove_ads" is unset. Buying the 500 or 1000 pack
        // sets that flag.
        if (!preferences.getBoolean("remove_ads",false)) {
            AdRequest adRequestAdmob = new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build();
            mAdView.loadAd(adRequestAdmob);
        }

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                // A load is only started by the rewards button, so the ad is shown as soon as it
                // arrives.
                mRewardedVideoAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closing the ad without earning the reward still re-enables the button for
                // another try.
                btnRewards.setEnabled(true);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Credits 1 with the tag "rewarded" and then records the reward, before the label
                // is refreshed from the "balance" preference.
                methods.UserBalanceUpdate(1, 0, "rewarded");
                methods.AddReward();
                txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance",0)));
                btnRewards.setEnabled(true);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // A failed load re-enables the button; the user sees no message.
                btnRewards.setEnabled(true);
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });

        // If the lifetime limit was already reached in an earlier session, the button is locked on
        // screen open.
        if (preferences.getInt("total_rewards_piece", 0) >= Constant.REWARDS_GENERAL_LIMIT) {
            btnRewards.setEnabled(false);
            btnRewards.setText(getString(R.string.total_limit_reached));
        }

        btnRewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabling first stops repeated taps from starting several loads. In the two
                // limit branches below nothing re-enables the button.
                btnRewards.setEnabled(false);
                // The daily counter key is built from the stored short date. When no date is
                // stored, the key becomes just "daily_rewards_piece_".
                String date = preferences.getString("date_short","");
                // Both the per-day count and the lifetime count must be under their limits before
                // an ad is requested.
                if (preferences.getInt("daily_rewards_piece_" + date,0) < Constant.REWARDS_DAILY_LIMIT && preferences.getInt("total_rewards_piece", 0) < Constant.REWARDS_GENERAL_LIMIT) {

                    mRewardedVideoAd.loadAd(getString(R.string.admob_rewards_id), new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build());
                    // The toast shows the remaining daily views counted before this one. For
                    // example, a limit of 5 with 2 already used shows 3.
                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.d_left_rewards, Constant.REWARDS_DAILY_LIMIT - preferences.getInt("daily_rewards_piece_" + date,0)), Toast.LENGTH_SHORT).show();

                } else if (preferences.getInt("total_rewards_piece", 0) >= Constant.REWARDS_GENERAL_LIMIT) {
                    // When both limits are hit, this check comes first, so the lifetime-limit
                    // message wins.
                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.total_limit_reached), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BuyCoinsActivity.this, getString(R.string.daily_limit_reached), Toast.LENGTH_SHORT).show();
                }

            }
        });


        btnCoin10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same consume-then-purchase pair repeats for every pack button, so a pack can
                // be bought again after an earlier purchase.
                bp.consumePurchase("coin10");
                bp.purchase(BuyCoinsActivity.this, "coin10");
            }
        });

        btnCoin50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.consumePurchase("coin50");
                bp.purchase(BuyCoinsActivity.this, "coin50");
            }
        });

        btnCoin100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.consumePurchase("coin100");
                bp.purchase(BuyCoinsActivity.this, "coin100");
            }
        });

        btnCoin200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.consumePurchase("coin200");
                bp.purchase(BuyCoinsActivity.this, "coin200");
            }
        });

        btnCoin500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.consumePurchase("coin500");
                bp.purchase(BuyCoinsActivity.this, "coin500");
            }
        });

        btnCoin1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bp.consumePurchase("coin1000");
                bp.purchase(BuyCoinsActivity.this, "coin1000");
            }
        });

    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // Token, purchase time and order id are taken from the purchase data and handed on for
        // server validation and recording.
        String token = details.purchaseInfo.purchaseData.purchaseToken;
        String purchaseTime = details.purchaseInfo.purchaseData.purchaseTime.toString();
        String invoice_id = details.purchaseInfo.purchaseData.orderId;

        ControlePurchase(productId, invoice_id, token, purchaseTime);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the result first. Only results it does not recognise reach the
        // superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Validates a purchase against the server and, only if the server confirms it, credits the
     * pack's coins and records the purchase. A non-cancelable progress dialog blocks the screen
     * until a response, a parse failure or a network error dismisses it.
     */
    public void ControlePurchase(final String _product_id, final String _order_id, final String _token, final String _purchaseTime) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();


        queue = Volley.newRequestQueue(BuyCoinsActivity.this);

        // Product id and token are sent as query parameters of a GET request, so nothing goes in a
        // request body.
        String url = Constant.IAP_VALIDATOR_URL + "?productId=" + _product_id + "&token=" + _token;


        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // JSONObject.get throws JSONException when "status" is absent, so a response
                    // without it ends in the catch block and credits nothing.
                    if (jsonObject.get("status") != null) {
                        purchaseStatus = jsonObject.getBoolean("status");
                    }

                    if (purchaseStatus) {
                        // Each case credits the pack's coin count and records the same count. A
                        // product id matching no case credits nothing, but the label is still
                        // refreshed.
                        switch (_product_id){
                            case "coin10":
                                methods.UserBalanceUpdate(10, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 10, _token, _purchaseTime);
                                break;
                            case "coin50":
                                methods.UserBalanceUpdate(50, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 50, _token, _purchaseTime);
                                break;
                            case "coin100":
                                methods.UserBalanceUpdate(100, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 100, _token, _purchaseTime);
                                break;
                            case "coin200":
                                methods.UserBalanceUpdate(200, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 200, _token, _purchaseTime);
                                break;
                            case "coin500":
                                methods.UserBalanceUpdate(500, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 500, _token, _purchaseTime);
                                // The two largest packs also turn off banner ads, which takes
                                // effect the next time this screen loads its banner.
                                editor = preferences.edit();
                                editor.putBoolean("remove_ads", true);
                                editor.apply();
                                break;
                            case "coin1000":
                                methods.UserBalanceUpdate(1000, 2, _order_id);
                                methods.AddPurchase(_product_id, _order_id, 1000, _token, _purchaseTime);
                                editor = preferences.edit();
                                editor.putBoolean("remove_ads", true);
                                editor.apply();
                                break;
                        }

                        txtCoins.setText(getString(R.string.d_coins, preferences.getInt("balance",0)));
                    }else if (purchaseStatus == false) {
                        // A false verdict calls BanMe and tells the user the purchase was judged
                        // fake.
                        methods.BanMe();
                        Toast.makeText(BuyCoinsActivity.this, getString(R.string.purchase_fake), Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // A malformed response only logs and closes the dialog, so the purchase stays
                    // uncredited.
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts close the dialog silently, with no credit and no
                // message.
                progressDialog.dismiss();
            }
        }) {
            @Override
            @NonNull
            protected Map<String, String> getParams() {
                // Always an empty map; for a GET request Volley sends no body, so this has no
                // effect on the request.
                HashMap<String, String> params = new HashMap<>();
                return params;
            }
        };
        // Allows 9000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

}
