package com.talrolia.cheaplike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.talrolia.cheaplike.utils.Constant;
import com.talrolia.cheaplike.utils.Methods;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AppServer;

/** The host's part for the app under Robolectric: the replacement server and database, Picasso's provider, a device id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static AppServer server;
    SharedPreferences preferences;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = new AppServer();
        }
        Constant.SERVER_URL = server.local(Constant.SERVER_URL);
        Constant.INSTA_URL = server.local(Constant.INSTA_URL);
        Constant.DATE_URL = server.local(Constant.DATE_URL);
        Constant.IAP_VALIDATOR_URL = server.local(Constant.IAP_VALIDATOR_URL);
        Field database = FirebaseDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        // A new process per test: the app's request queue of the last test stops and goes
        Field queue = Methods.class.getDeclaredField("queue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A profile as the profile choice saves it. */
    void saveProfile(String username) {
        preferences.edit().putBoolean("is_usersaved", true).putString("username", username)
                .putString("profile_pic_url", server.local("http://server.example/pictures/" + username + ".png")).apply();
    }

    /** Runs the main looper, letting network answers arrive, until the condition holds or 10 s pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(10000, condition);
    }

    static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Opens the activity an intent names, as the system would. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Opens the activity that the given one started last. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    static Activity startApp() throws ClassNotFoundException {
        return follow(launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talrolia.cheaplike")));
    }

    /** The texts shown in a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** How many interstitial ads (the stand-in's dialogs) have been shown. */
    static long adsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> texts(dialog.getWindow().getDecorView()).equals(List.of("Ad"))).count();
    }

    /** The blocking dialog that a banned user sees is on screen. */
    static void assertBanDialogShown() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your account has been banned.", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** The database's value at a path, as the app's listeners see it. */
    static Object database(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(getMainLooper()).idle();
        return value[0];
    }
}
