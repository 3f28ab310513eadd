/*
 * Drives the profile-entry screen against the replacement server and checks what lands in shared
 * preferences, which toast shows and which screen starts next. Each test goes through login, which
 * types a name, sets the agreement box and presses login. Results that depend on a server reply
 * are polled with await. Refusals made before any request are read right after the click. Further
 * tests cover a stored banned flag, a device with no network, and how many interstitials the web
 * view's page loads bring up.
 */
package com.talrolia.cheaplike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileChoiceTest extends AppTestBase {

    /**
     * Returns the activity so the caller can check the screen it started or its toasts.
     */
    private UserSelectActivity login(String username, boolean agreed) {
        UserSelectActivity activity = launch(UserSelectActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.edtUserName_userselect)).setText(username);
        ((CheckBox) activity.findViewById(R.id.checkboxAgreement_userselect)).setChecked(agreed);
        activity.findViewById(R.id.btnLogin_userselect).performClick();
        return activity;
    }

    @Test
    public void publicProfileIsSavedAndOpensHome() throws Exception {
        UserSelectActivity activity = login("sunny.days", true);

        // Polls until the save flag is set, because the profile arrives over HTTP; the other keys
        // are read only after that.
        assertTrue(await(() -> preferences.getBoolean("is_usersaved", false)));
        assertEquals("sunny.days", preferences.getString("username", ""));
        // The expected follower count comes from the server's own profile, so it still matches
        // after follow orders have raised it.
        assertEquals(server.profile("sunny.days").getJSONObject("edge_followed_by").getString("count"), preferences.getString("follower_count", ""));
        assertEquals("40", preferences.getString("post_count", ""));
        assertEquals("1001", preferences.getString("userid", ""));
        // The login screen is expected to lead to the home screen once the profile is saved.
        assertTrue(follow(activity) instanceof MainActivity);
    }

    @Test
    public void privateAndUnknownProfilesAreNotSaved() throws Exception {
        login("hidden.fox", true);
        // Waiting for this toast first keeps the second login's toast from being mistaken for it.
        assertTrue(await(() -> "This account is private. Please make it public.".equals(ShadowToast.getTextOfLatestToast())));

        UserSelectActivity activity = login("nobody.here", true);
        assertTrue(await(() -> "User not found".equals(ShadowToast.getTextOfLatestToast())));
        // Neither refusal sets the save flag, and the unknown name starts no screen.
        assertEquals(false, preferences.getBoolean("is_usersaved", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyNameAndUntickedAgreementAreRefused() {
        login("", true);
        // Read with no wait, so these refusals must appear as soon as the button is pressed,
        // before any request.
        assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());
        login("sunny.days", false);
        assertEquals("Please accept the privacy policy and terms of use", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannedUserSendsNoRequest() throws Exception {
        // apply() updates the in-memory preferences at once, so the login below already sees the
        // flag.
        preferences.edit().putBoolean("banned", true).apply();
        login("sunny.days", true);

        // Waits up to 3000 ms and expects the flag to stay unset the whole time.
        assertTrue(!await(3000, () -> preferences.getBoolean("is_usersaved", false)));
    }

    @Test
    public void offlineDeviceIsToldSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow models having no connection. The toast is
        // expected during launch, before any input.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        launch(UserSelectActivity.class, new Intent());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialOnFirstAndEveryThirdPageLoadUnlessAdsRemoved() throws Exception {
        WebView webView = launch(UserSelectActivity.class, new Intent()).findViewById(R.id.webview_userselect);
        // Four finished loads must bring up exactly two interstitials.
        for (int load = 1; load <= 4; load++) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://site.example");
        }
        // Idling the main looper runs the load callbacks that the ads have posted before the count
        // is taken.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, adsShown());

        // With remove_ads set, three more finished loads add no ad, so the count stays at 2.
        preferences.edit().putBoolean("remove_ads", true).apply();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://site.example");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://site.example");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://site.example");
        shadowOf(getMainLooper()).idle();
        assertEquals(2, adsShown());
    }
}
