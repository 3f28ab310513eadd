/*
 * Post picker: it posts the stored username to Constant.INSTA_URL and fills up to 12 thumbnail
 * slots with each post's image and like count. For each slot, the post's shortcode and thumbnail
 * URL are kept in parallel arrays at the same index. Tapping a filled slot opens SendLikesActivity
 * with those two values. The request is tagged with this activity so onDestroy can cancel it.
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

public class SelectPostActivity  extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private RequestQueue queue;
    private ImageView img0, img1, img2, img3, img4, img5, img6, img7, img8, img9, img10, img11;
    private TextView txt0, txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9, txt10, txt11;
    /**
     * Indexed like ImageViews; an empty string marks a slot that no post has filled, which onClick
     * checks before navigating.
     */
    private String[] imgids = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
    private String[] imguri = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * At field initialisation the named view fields are still null, so these arrays start as nulls
     * and onCreate fills each element; only the arrays are used afterwards.
     */
    private ImageView[] ImageViews = new ImageView[]{img0, img1, img2,  img3, img4, img5,img6, img7, img8, img9, img10, img11};
    private TextView[] TextViews = new TextView[]{txt0, txt1, txt2,  txt3, txt4, txt5,txt6, txt7, txt8, txt9, txt10, txt11};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        setContentView(R.layout.activity_select_post);
        getSupportActionBar().hide();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Index i here must line up with imageView i in the layout, because the response loop and
        // onClick share the same index.
        ImageViews[0] = findViewById(R.id.imageView0);
        ImageViews[1] = findViewById(R.id.imageView1);
        ImageViews[2] = findViewById(R.id.imageView2);
        ImageViews[3] = findViewById(R.id.imageView3);
        ImageViews[4] = findViewById(R.id.imageView4);
        ImageViews[5] = findViewById(R.id.imageView5);
        ImageViews[6] = findViewById(R.id.imageView6);
        ImageViews[7] = findViewById(R.id.imageView7);
        ImageViews[8] = findViewById(R.id.imageView8);
        ImageViews[9] = findViewById(R.id.imageView9);
        ImageViews[10] = findViewById(R.id.imageView10);
        ImageViews[11] = findViewById(R.id.imageView11);

        TextViews[0] = findViewById(R.id.textView0);
        TextViews[1] = findViewById(R.id.textView1);
        TextViews[2] = findViewById(R.id.textView2);
        TextViews[3] = findViewById(R.id.textView3);
        TextViews[4] = findViewById(R.id.textView4);
        TextViews[5] = findViewById(R.id.textView5);
        TextViews[6] = findViewById(R.id.textView6);
        TextViews[7] = findViewById(R.id.textView7);
        TextViews[8] = findViewById(R.id.textView8);
        TextViews[9] = findViewById(R.id.textView9);
        TextViews[10] = findViewById(R.id.textView10);
        TextViews[11] = findViewById(R.id.textView11);


        // All twelve slots share this activity as listener; onClick works out the slot from the
        // view id.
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

        RequestUserPosts();
    }

    public void RequestUserPosts()
    {
        // Non-cancelable, so the user waits until the response, an error or cancellation ends the
        // request.
        final ProgressDialog progress = new ProgressDialog(SelectPostActivity.this);
        progress.setMessage(getString(R.string.loading));
        progress.setCancelable(false);
        progress.show();
        queue = Methods.GetQueue(SelectPostActivity.this);
        StringRequest request = new StringRequest(Request.Method.POST, Constant.INSTA_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The full response body is written to the error log level on every load.
                    Log.e("SelectPostActivity", "Response: " + response);

                    JSONObject obj = new JSONObject(response);
                    JSONObject graphql = obj.getJSONObject("graphql");
                    JSONObject user = graphql.getJSONObject("user");
                    JSONObject media = user.getJSONObject("edge_owner_to_timeline_media");
                    JSONArray edges = media.getJSONArray("edges");

                    // Only the first 12 edges fill slots; with fewer posts the remaining slots
                    // keep their layout defaults and empty URIs, so taps on them do nothing.
                    for (int i = 0; i < edges.length(); i++)
                    {
                        JSONObject current_object = edges.getJSONObject(i);
                        JSONObject current_post = current_object.getJSONObject("node");
                        if (i < 12)
                        {
                            // The like count is shown as the raw string from the response.
                            TextViews[i].setText(current_post.getJSONObject("edge_liked_by").getString("count"));
                            Picasso.get().load(current_post.getString("thumbnail_src")).into(ImageViews[i]);
                            // The shortcode and thumbnail URL are saved at the same index as the
                            // view so a tap can send both.
                            imgids[i] = current_post.getString("shortcode");
                            imguri[i] = current_post.getString("thumbnail_src");
                        }
                    }

                    progress.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure partway through keeps the slots filled before it, and those
                    // stay tappable.
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is not cancelable, so close it on every kind of error
                progress.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", preferences.getString("username", ""));
                return params;
            }
        };

        // 5000 ms timeout with one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // The tag lets onDestroy remove this request from the queue without touching other
        // screens' requests.
        request.setTag(this);
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // A closed screen's posts request is dropped, so its dialog and slots are left alone
        queue.cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The loop checks every slot; the one whose id matches the tapped view opens
        // SendLikesActivity.
        for (int i = 0; i < ImageViews.length; i++)
        {
            // A slot whose URI is still empty was never filled by a post, so tapping it does
            // nothing.
            if (view.getId() == ImageViews[i].getId() && !imguri[i].equals(""))
            {
                Intent send_to = new Intent(SelectPostActivity.this, SendLikesActivity.class);
                send_to.putExtra("img_uri", imguri[i]);
                send_to.putExtra("img_id", imgids[i]);
                startActivity(send_to);
            }
        }
    }
}
