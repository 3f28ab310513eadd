/*
 * Keeps one device's record in a Firebase Realtime Database, under users and the device's
 * ANDROID_ID, in step with copies in the default SharedPreferences, and writes that device's
 * orders, purchases and balance transactions. The constructor reads the saved ban flag and starts
 * an asynchronous fetch of the server date, then loads the date strings saved earlier. Until that
 * fetch returns, writes use the previous date or empty strings. The short date ends each daily
 * reward key, which gives one counter per day. OneSignal tags mirror the ordered, purchased,
 * banned and balance state.
 */
package com.talrolia.cheaplike.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.talrolia.cheaplike.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Methods {
    private Context context;

    /**
     * Cached from the database by AppInstall and then copied into preferences; the other methods
     * read preferences, not these fields.
     */
    private Integer balance=0;
    private Integer total_Rewards=0;
    private Integer daily_rewards=0;
    /**
     * Set to false on entry and to true only inside database completion callbacks, so callers see
     * the value as it stands when the method returns.
     */
    private Boolean result_AddOrder, result_AddPurchase, result_AddReward, result_UserBalanceUpdate;
    /**
     * user_date is the short date used as the daily key suffix; user_date_long is the full date
     * stamped on orders, purchases and transactions.
     */
    private String user_date, device_id, user_date_long;
    private Boolean banned = false;

    private FirebaseDatabase database;
    private DatabaseReference  generalOrders,generalPurchases,myUser;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Once true it stays true for this object, so later snapshots without the three fields no
     * longer trigger the default writes.
     */
    private Boolean is_user_old=false;
    /**
     * Static, so every Methods instance shares one Volley queue.
     */
    private static RequestQueue queue;

    public Methods(Context context)
    {
        this.context=context;
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        database = FirebaseDatabase.getInstance();
        // The ANDROID_ID is the key of this device's node under users, and the same value is
        // stored inside orders and purchases.
        device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        myUser = database.getReference("users").child(device_id);
        generalPurchases = database.getReference("purchases");
        generalOrders = database.getReference("orders");

        // The ban check only needs preferences, so it can run before the server date has arrived.
        CheckBanned();
        GetDate();
        // Read right after GetDate starts, so these are the values saved on an earlier run, not
        // the new response.
        user_date_long= preferences.getString("date","");
        user_date= preferences.getString("date_short","");
    }

    public Boolean InternetAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // Shows a no-connection toast as a side effect whenever it returns false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            Toast.makeText(context,context.getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void AppInstall()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        final DatabaseReference myRef  = database.getReference("users").child(device_id);

        OneSignal.sendTag("device_id", device_id);

        // A persistent listener, so it fires on the first load and again on every later change to
        // the node, including the node's own default writes below.
        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {

                // The node counts as an existing user only when balance, banned and total_Rewards
                // are all present; a missing daily counter just reads as 0.
                if(dataSnapshot.child("balance").getValue()!=null && dataSnapshot.child("banned").getValue()!=null && dataSnapshot.child("total_Rewards").getValue()!=null)
                {
                    balance = dataSnapshot.child("balance").getValue(Integer.class);
                    banned = dataSnapshot.child("banned").getValue(Boolean.class);
                    total_Rewards = dataSnapshot.child("total_Rewards").getValue(Integer.class);

                    if(dataSnapshot.child("daily_rewards_"+user_date).getValue()!=null)
                    {
                        daily_rewards = dataSnapshot.child("daily_rewards_"+user_date).getValue(Integer.class);
                    }
                    else
                    {
                        daily_rewards = 0;
                    }
                    is_user_old=true;
                }

                if(is_user_old)
                {
                    editor=preferences.edit();
                    editor.putInt("balance", balance);
                    editor.putInt("total_rewards_piece", total_Rewards);
                    editor.putBoolean("banned", banned);
                    // The preference key uses the same date suffix as the database key, so a new
                    // day starts a fresh local counter.
                    editor.putInt("daily_rewards_piece_"+user_date, daily_rewards);
                    editor.apply();

                    Log.e("Methods","balance: "+String.valueOf(balance)+" total_Rewards: "+String.valueOf(total_Rewards)+" banned: "+String.valueOf(banned));
                }
                else
                {
                    // These writes change the node, so the listener fires again and, once all
                    // three checked fields exist, takes the branch above.
                    myRef.child("device_id").setValue(device_id);
                    myRef.child("banned").setValue(false);
                    myRef.child("total_Rewards").setValue(0);
                    myRef.child("daily_rewards_"+user_date).setValue(0);
                    myRef.child("balance").setValue(Constant.INITIAL_BALANCE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
    public Boolean UserBalanceUpdate(int cost, int category, String id)
    {
        result_UserBalanceUpdate=false;
        
        // The new balance is computed from the preference copy and written over the database value
        // rather than added there, so with 120 stored and cost 50 both become 170.
        Integer user_balance_piece = preferences.getInt("balance",0);
        // push() makes a unique child key, so every call adds a new transaction record and never
        // overwrites an earlier one.
        DatabaseReference myBalance = myUser.child("transactions").push();
        myBalance.child("cost").setValue(cost);
        myBalance.child("type").setValue(category);
        myBalance.child("id").setValue(id);
        myBalance.child("date").setValue(user_date_long);

        myUser.child("balance").setValue(user_balance_piece + cost,new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                result_UserBalanceUpdate=true;
            }
        });

        editor=preferences.edit();
        editor.putInt("balance",user_balance_piece+cost);
        editor.apply();

        // apply() updates the in-memory preferences at once, so this read already sees the new
        // balance.
        OneSignal.sendTag("balance", String.valueOf(preferences.getInt("balance", 0)));

        return result_UserBalanceUpdate;
    }

    public Boolean AddOrder(String order_id, int cost, int quantity, int category)
    {
        result_AddOrder=false;

        // Orders are keyed by order_id, so reusing an id overwrites that order's fields instead of
        // adding an entry.
        DatabaseReference mySpecificOrder = generalOrders.child(order_id);
        mySpecificOrder.child("device_id").setValue(device_id);
        mySpecificOrder.child("date").setValue(user_date_long);
        mySpecificOrder.child("order_id").setValue(order_id);
        mySpecificOrder.child("cost").setValue(cost);
        mySpecificOrder.child("quantity").setValue(quantity);

        // Only this last write carries a listener, so the thank-you toast appears when the
        // order_type write completes.
        mySpecificOrder.child("order_type").setValue(category,new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                result_AddOrder=true;
                Toast.makeText(context,context.getString(R.string.thanks_order),Toast.LENGTH_LONG).show();
            }
        });

        OneSignal.sendTag("ordered", "true");

        return result_AddOrder;
    }

    public Boolean AddPurchase(String product_id, String order_id, int cost, String purchaseToken,String purchaseTime)
    {
        result_AddPurchase=false;

        // Unlike orders, purchases get a pushed unique key, so a repeated order_id still creates a
        // separate purchase entry.
        DatabaseReference myPurchaseId = generalPurchases.push();
        myPurchaseId.child("device_id").setValue(device_id);
        myPurchaseId.child("product_id").setValue(product_id);
        myPurchaseId.child("order_id").setValue(order_id);
        myPurchaseId.child("date").setValue(user_date_long);
        myPurchaseId.child("purchaseTime").setValue(purchaseTime);
        myPurchaseId.child("purchaseToken").setValue(purchaseToken);

        myPurchaseId.child("cost").setValue(cost,new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                result_AddPurchase=true;
                Toast.makeText(context,context.getString(R.string.purchase_successful),Toast.LENGTH_SHORT).show();
            }
        });

        OneSignal.sendTag("purchased", "true");

        return result_AddPurchase;
    }

    public Boolean AddReward()
    {
        result_AddReward=false;

        // A transaction retries against the current server value, so concurrent rewards each
        // count: 4 becomes 5 even if two clients write at once.
        myUser.child("total_Rewards").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = mutableData.getValue(Long.class);
                if (value == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(value + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {

                // The daily counter is started only after the total transaction finishes, keeping
                // the two increments in that order.
                myUser.child("daily_rewards_"+user_date).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Long value = mutableData.getValue(Long.class);
                        if (value == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue(value + 1);
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        // Runs whether or not the transactions committed, so the local counts rise
                        // by one on every call, such as 3 daily becoming 4.
                        editor=preferences.edit();
                        editor.putInt("daily_rewards_piece_"+user_date, preferences.getInt("daily_rewards_piece_"+user_date,0)+1);
                        editor.apply();

                        editor=preferences.edit();
                        editor.putInt("total_rewards_piece", preferences.getInt("total_rewards_piece",0)+1);
                        editor.apply();
                    }
                });
            }
        });

        return result_AddReward;
    }

    public void CheckBanned()
    {
        if(preferences.getBoolean("banned",false))
        {
            // The dialog cannot be cancelled and is not dismissed here, so it blocks the screen
            // for as long as it is shown.
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.banned));
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    public void BanMe()
    {
        // Zeroes the rewards and balance in the database and sets the local flag, so the next
        // Methods construction shows the banned dialog.
        DatabaseReference myRef = database.getReference("users").child(device_id);

        myRef.child("banned").setValue(true);
        myRef.child("total_Rewards").setValue(0);
        myRef.child("balance").setValue(0);

        OneSignal.sendTag("banned", "true");

        editor=preferences.edit();
        editor.putBoolean("banned",true);
        editor.apply();
    }
    public void GetDate() {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constant.DATE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject res = new JSONObject(response);
                            // get throws JSONException when date is missing, so a missing key is
                            // caught below and leaves the stored dates unchanged.
                            if (res.get("date") != null) {
                                editor = preferences.edit();
                                editor.putString("date", res.getString("date"));
                                // The short date is the first 8 characters of the server string; a
                                // response shorter than that throws
                                // StringIndexOutOfBoundsException, which the JSONException catch
                                // does not handle.
                                editor.putString("date_short", res.getString("date").substring(0, 8));
                                editor.apply();
                                Log.e("date",preferences.getString("date", "")+" "+preferences.getString("date_short", ""));
                                user_date_long=preferences.getString("date","");
                                // The fields are refreshed here as well, so later writes by this
                                // instance use the server date instead of the one loaded in the
                                // constructor.
                                user_date=preferences.getString("date_short","");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // A 5000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry keeps the
        // same timeout.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        1,
                        1.0f
                )
        );
        GetQueue(context).add(stringRequest);
    }

    /** The app's one request queue, made on the application context at first use. */
    public static RequestQueue GetQueue(Context context) {
        if (queue == null) {
            // Building on the application context keeps the static queue from holding on to the
            // caller's context.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

}
