/*
 * Lets a user pick a number of views for one video chosen on an earlier screen, shows the coin
 * cost, and posts the order to the server. onCreate takes the video's image URI and id from the
 * starting intent's extras, reads the ad flag and balance from default shared preferences, and
 * wires a seek bar that snaps to steps of 100. A button click checks the local balance and calls
 * RequestSendVideoViews with the video id, which posts the order and, when the reply carries an
 * order id, gives the negative coin cost to Methods for the order record and the balance.
 */
package com.talrolia.cheaplike;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVideoViewsActivity extends AppCompatActivity {


    /**
     * Default preferences, read for the balance and the remove_ads and banned flags.
     */
    private SharedPreferences preferences;

    private Methods methods;
    private ImageView img;
    private TextView textView;
    private SeekBar seekBar;

    private Button button;

    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive sticky fullscreen: system bars stay hidden until the user swipes from an edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_main);
        setContentView(R.layout.activity_send_video_views);
        getSupportActionBar().hide();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        img = findViewById(R.id.img_sendVideoViews);
        textView = findViewById(R.id.txt_sendVideoViews);
        seekBar = findViewById(R.id.seekBar_sendVideoViews);
        button = findViewById(R.id.btn_sendVideoViews);
        methods = new Methods(SendVideoViewsActivity.this);

        // The extras must hold img_uri_SelectVideo for the preview and img_id_SelectVideo, which
        // becomes the post path in the order link.
        final Bundle bundle = getIntent().getExtras();
        String imgUri = bundle.getString("img_uri_SelectVideo");
        // Final so the click listener below can capture it.
        final String img_id = bundle.getString("img_id_SelectVideo");

        Picasso.get().load(imgUri).into(img);

        seekBar.setProgress(0);
        seekBar.incrementProgressBy(100);
        // Cost is progress divided by DIV_OF_VIDEOVIEWS with integer division, so a fractional
        // coin is dropped.
        seekBar.setMax(Constant.MAX_VIDEOVIEWS);
        textView.setText(getString(R.string.d_video_views,seekBar.getProgress()));
        button.setText(getString(R.string.buy_with_d_coins,seekBar.getProgress()/Constant.DIV_OF_VIDEOVIEWS));


        AdView adView = findViewById(R.id.adView_sendVideoViews);
        // The banner ad is requested only while remove_ads is false.
        if (!preferences.getBoolean("remove_ads",false)){
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("81E82B8AF3BCAF5ABB2FF6B76694B963").build();
            adView.loadAd(adRequest);
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // snap to steps of 100
                seekBar.setProgress((i/100)*100);
                // Example: a drag to 640 is set back to 600, and both texts read that snapped
                // value.
                textView.setText(getString(R.string.d_video_views,seekBar.getProgress()));
                button.setText(getString(R.string.buy_with_d_coins,seekBar.getProgress()/Constant.DIV_OF_VIDEOVIEWS));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With snapping, more than 99 means at least 100 views.
                if (seekBar.getProgress()>99){
                    // Compares the stored balance, default 0, with the same rounded-down cost
                    // shown on the button.
                    if (preferences.getInt("balance",0)>=(seekBar.getProgress()/Constant.DIV_OF_VIDEOVIEWS)){

                        // Disabled to stop duplicate orders; only the failure callbacks enable it
                        // again.
                        button.setEnabled(false);
                        RequestSendVideoViews(img_id,seekBar.getProgress());



                    }else {
                        Toast.makeText(SendVideoViewsActivity.this, getString(R.string.out_of_balance),Toast.LENGTH_SHORT).show();
                        // Without enough coins the user is taken to the coin purchase screen.
                        startActivity(new Intent(SendVideoViewsActivity.this,BuyCoinsActivity.class));
                    }

                }else {
                    Toast.makeText(SendVideoViewsActivity.this, getString(R.string.not_sent_less_100_video_views),Toast.LENGTH_SHORT).show();
                }
            }
        });


    }


    //send video views

    public void RequestSendVideoViews(final String _post_id,final int _quantity) {
        queue = Methods.GetQueue(this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.SERVER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try {
                            Log.e("SendVideoViewsActivity","Response: "+response);
                            JSONObject jsonObject = new JSONObject(response);
                            // org.json get throws JSONException for a missing key, so a reply
                            // without order lands in the catch, which enables the button again.
                            if (jsonObject.get("order")!=null){

                                String order_id = jsonObject.getString("order");

                                // Type 3 matches the order_type param; the cost is negated so it
                                // is passed as a deduction.
                                methods.AddOrder(order_id,-(_quantity/Constant.DIV_OF_VIDEOVIEWS),_quantity,3);
                                methods.UserBalanceUpdate(-(_quantity/Constant.DIV_OF_VIDEOVIEWS),1,order_id);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            button.setEnabled(true);
                            Toast.makeText(SendVideoViewsActivity.this, getString(R.string.try_again),Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        button.setEnabled(true);
                        Toast.makeText(SendVideoViewsActivity.this, getString(R.string.try_again),Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_type", "3");
                // The link is the post URL path built from the video id received in the intent.
                params.put("link","https://www.instagram.com/p/"+_post_id);
                params.put("quantity",String.valueOf(_quantity));
                // Sends the locally stored balance along with the order.
                params.put("balance", ""+preferences.getInt("balance",0));
                params.put("device_id", "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        // Five-second timeout per attempt, default Volley retries and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With the banned flag set no request is queued, so no callback fires and the button stays
        // disabled.
        if (!preferences.getBoolean("banned",false)){
            queue.add(stringRequest);
        }
    }

}
