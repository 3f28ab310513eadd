/*
 * Shows up to twelve video posts of the stored username in a grid and lets the user pick one for
 * SendVideoViewsActivity. onCreate binds the twelve image and text slots, makes this activity
 * their click listener, then calls RequestUserPosts, which POSTs the username to
 * Constant.INSTA_URL and parses the returned graphql user timeline. Each video edge among the
 * first twelve fills the slot with the same index: view count, thumbnail, shortcode and thumbnail
 * URL. onClick reads imgids and imguri by that same index, so edge index, slot index and array
 * index must stay aligned. onDestroy cancels the request tagged with this activity.
 */
package com.talrolia.cheaplike;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences preferences;
    private RequestQueue queue;

    /**
     * Shortcode per slot, indexed like ImageViews; it is filled only for slots that received a
     * video.
     */
    private String[] imgids = {"","","","","","","","","","","","",""};
    /**
     * Thumbnail URL per slot; onClick treats a non-empty entry as the sign that the slot holds a
     * video.
     */
    private String[] imguri = {"","","","","","","","","","","","",""};

    private ImageView img0, img1, img2, img3, img4, img5, img6, img7, img8, img9, img10, img11;
    private TextView txt0, txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9, txt10, txt11;

    /**
     * The entries are replaced by findViewById in onCreate; index i pairs with edge i of the
     * response and with entry i of imgids and imguri.
     */
    private ImageView[] ImageViews = {img0, img1, img2, img3, img4, img5, img6, img7, img8, img9, img10, img11};
    private TextView[] TextViews = {txt0, txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9, txt10, txt11};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky fullscreen: the system bars stay hidden and reappear only briefly after
        // a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_main);
        setContentView(R.layout.activity_select_video);
        getSupportActionBar().hide();

        // Holds the username that getParams sends with the request.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These lookups must run after setContentView with this layout, because the click
        // registration below dereferences every slot.
        ImageViews[0] = findViewById(R.id.imageView0_SelectVideo);
        ImageViews[1] = findViewById(R.id.imageView1_SelectVideo);
        ImageViews[2] = findViewById(R.id.imageView2_SelectVideo);
        ImageViews[3] = findViewById(R.id.imageView3_SelectVideo);
        ImageViews[4] = findViewById(R.id.imageView4_SelectVideo);
        ImageViews[5] = findViewById(R.id.imageView5_SelectVideo);
        ImageViews[6] = findViewById(R.id.imageView6_SelectVideo);
        ImageViews[7] = findViewById(R.id.imageView7_SelectVideo);
        ImageViews[8] = findViewById(R.id.imageView8_SelectVideo);
        ImageViews[9] = findViewById(R.id.imageView9_SelectVideo);
        ImageViews[10] = findViewById(R.id.imageView10_SelectVideo);
        ImageViews[11] = findViewById(R.id.imageView11_SelectVideo);

        TextViews[0] = findViewById(R.id.textView0_SelectVideo);
        TextViews[1] = findViewById(R.id.textView1_SelectVideo);
        TextViews[2] = findViewById(R.id.textView2_SelectVideo);
        TextViews[3] = findViewById(R.id.textView3_SelectVideo);
        TextViews[4] = findViewById(R.id.textView4_SelectVideo);
        TextViews[5] = findViewById(R.id.textView5_SelectVideo);
        TextViews[6] = findViewById(R.id.textView6_SelectVideo);
        TextViews[7] = findViewById(R.id.textView7_SelectVideo);
        TextViews[8] = findViewById(R.id.textView8_SelectVideo);
        TextViews[9] = findViewById(R.id.textView9_SelectVideo);
        TextViews[10] = findViewById(R.id.textView10_SelectVideo);
        TextViews[11] = findViewById(R.id.textView11_SelectVideo);

        // All twelve slots share one listener; onClick tells them apart by view id.
        ImageViews[0].setOnClickListener(this);
        ImageViews[1].setOnClickListener(this);
        ImageViews[2].setOnClickListener(this);
        ImageViews[3].setOnClickListener(this);
        ImageViews[4].setOnClickListener(this);
        ImageViews[5].setOnClickListener(this);
        ImageViews[6].setOnClickListener(this);
        ImageViews[7].setOnClickListener(this);
        ImageViews[8].setOnClickListener(this);
        ImageViews[9].setOnClickListener(this);
        ImageViews[10].setOnClickListener(this);
        ImageViews[11].setOnClickListener(this);

        // Called last so every slot is bound before the response callback writes into it.
        RequestUserPosts();
    }

    /**
     * Blocks the screen with a dialog, fetches the user's timeline and fills the grid from the
     * response callback on the main thread.
     */
    public void RequestUserPosts() {
        final ProgressDialog progressDialog = new ProgressDialog(SelectVideoActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // Not cancelable, so the grid stays blocked until success, a parse failure or a network
        // error dismisses it.
        progressDialog.show();
        // Kept in a field so onDestroy can cancel through the same queue.
        queue = Methods.GetQueue(SelectVideoActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,Constant.INSTA_URL,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.e("SelectVideoActivity", "Response: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject graphql = jsonObject.getJSONObject("graphql");
                    JSONObject user = graphql.getJSONObject("user");
                    JSONObject edge_owner_to_timeline_media = user.getJSONObject("edge_owner_to_timeline_media");
                    JSONArray edges = edge_owner_to_timeline_media.getJSONArray("edges");
                    // Walks every edge but fills only indexes below twelve, and only for videos:
                    // with edges 0 video, 1 photo, 2 video, slots 0 and 2 are filled while slot 1
                    // keeps its empty strings and ignores clicks.
                    for (int i = 0; i < edges.length(); i++) {
                        JSONObject edge = edges.getJSONObject(i);
                        JSONObject node = edge.getJSONObject("node");
                        if (i < 12 && node.getString("__typename").equals("GraphVideo")) {
                            // The view count is shown as the raw string taken from the JSON.
                            TextViews[i].setText(node.getString("video_view_count"));
                            Picasso.get().load(node.getString("thumbnail_src")).into(ImageViews[i]);
                            imgids[i] = node.getString("shortcode");
                            imguri[i] = node.getString("thumbnail_src");
                        }
                    }
                    // Dismissed on the success and the JSON-error path alike; slots filled before
                    // a parse error keep their content.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error only closes the dialog; all slots stay empty, so no tap
                    // leads on.
                    progressDialog.dismiss();
                }
            }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // An unsaved username is sent as an empty string.
                params.put("username", preferences.getString("username", ""));
                return params;
            }
        };
        // 5000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy( 5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy cancel just the requests of this activity.
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late response from reaching the views and the dialog of a destroyed
        // activity.
        queue.cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        for (int i = 0; i < ImageViews.length; i++) {
            // Matches the tapped view by id, and a slot whose imguri entry is still empty does
            // nothing.
            if (id == ImageViews[i].getId() && !imguri[i].equals("")) {
                Intent intent = new Intent(SelectVideoActivity.this,SendVideoViewsActivity.class);
                // Passes the thumbnail URL and the shortcode from the same index, so the next
                // screen gets a matching pair.
                intent.putExtra("img_uri_SelectVideo",imguri[i]);
                intent.putExtra("img_id_SelectVideo",imgids[i]);
                startActivity(intent);
            }
        }
    }

}
