/*
 * Exercises the home screen with a saved profile: the coin label read from preferences, the
 * profile refreshed from the test server, the round picture, the banner and the ban check on
 * restart. It also covers navigation buttons, which wait for sign-in, show interstitials on a
 * counted schedule and prompt for a rating at set counts, and the contact form, which sends mail
 * at most once per server day. Dialogs are told apart by the views they contain.
 */
package com.talrolia.cheaplike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrolia.cheaplike.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

    /**
     * Every test starts with sunny.days saved and 25 coins, which home shows before any network
     * answer.
     */
    @Before
    public void savedProfile() {
        saveProfile("sunny.days");
        preferences.edit().putInt("balance", 25).apply();
    }

    /** Home once anonymous sign-in and the profile refresh have come back. */
    private MainActivity home() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent());
        // The followers label stays empty until the profile request answers, so its text marks the
        // refresh as done.
        assertTrue(await(() -> ((TextView) home.findViewById(R.id.txtFollowers_Main)).getText().length() > 0));
        return home;
    }

    private String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheRefreshedProfileAndRereadsCoins() throws Exception {
        // The controller is kept so the lifecycle can be driven through a restart at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertEquals("25 coins", text(home, R.id.txtCoins_Main));
        assertTrue(await(() -> text(home, R.id.txtFollowers_Main).length() > 0));
        assertEquals("sunny.days", text(home, R.id.txtUsername_Main));
        // The expected count is read from the server's profile data rather than written as a
        // number.
        assertEquals(server.profile("sunny.days").getJSONObject("edge_followed_by").getString("count") + " followers", text(home, R.id.txtFollowers_Main));
        assertEquals("40 posts", text(home, R.id.txtPosts_Main));
        // A background on the ad view shows the banner was loaded, since remove_ads is unset here.
        assertNotNull(home.findViewById(R.id.adView_Main).getBackground());

        ImageView picture = home.findViewById(R.id.imgUserPic_Main);
        assertTrue(await(() -> picture.getDrawable() instanceof BitmapDrawable));
        Bitmap round = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The round picture comes back as a 32 by 32 square.
        assertEquals(32, round.getWidth());
        assertEquals(32, round.getHeight());

        // Tapping the picture clears the followers label at once and fetches the profile again.
        picture.performClick();
        assertEquals("", text(home, R.id.txtFollowers_Main));
        assertTrue(await(() -> text(home, R.id.txtFollowers_Main).length() > 0));

        preferences.edit().putInt("balance", 30).apply();
        // Tapping the coin label rereads the balance from preferences.
        home.findViewById(R.id.txtCoins_Main).performClick();
        assertEquals("30 coins", text(home, R.id.txtCoins_Main));

        preferences.edit().putInt("balance", 35).putBoolean("banned", true).apply();
        // Going through a restart must reread both the balance and the banned flag.
        controller.pause().stop().restart().start().resume();
        assertEquals("35 coins", text(home, R.id.txtCoins_Main));
        assertBanDialogShown();
    }

    @Test
    public void noBannerWhenAdsAreRemoved() {
        preferences.edit().putBoolean("remove_ads", true).apply();
        // With remove_ads set, the ad view is never given a background.
        assertNull(launch(MainActivity.class, new Intent()).findViewById(R.id.adView_Main).getBackground());
    }

    @Test
    public void privateProfileOnRefreshGoesBackToProfileChoice() throws Exception {
        // hidden.fox replaces the saved profile; the server answers with a private profile, so the
        // refresh clears is_usersaved and finishes home.
        saveProfile("hidden.fox");
        MainActivity home = launch(MainActivity.class, new Intent());

        assertTrue(await(() -> !preferences.getBoolean("is_usersaved", true)));
        assertTrue(home.isFinishing());
        assertEquals(UserSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheSavedProfile() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent());
        // Logout needs no network answer, so the check follows the click at once.
        home.findViewById(R.id.imgLogout_Main).performClick();

        assertFalse(preferences.getBoolean("is_usersaved", true));
        assertTrue(follow(home) instanceof UserSelectActivity);
    }

    @Test
    public void sendButtonsWaitForSignInAndEachOpensItsScreen() throws Exception {
        // Only create runs and the looper is not idled, so sign-in has not come back yet.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity home = controller.get();
        home.findViewById(R.id.btnLikesSend).performClick();
        // The likes button does nothing before sign-in, while buy coins opens at once.
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(BuyCoinsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Idling lets sign-in complete, after which every send button opens its own screen.
        shadowOf(getMainLooper()).idle();
        int[] buttons = {R.id.btnLikesSend, R.id.btnFollowerSend, R.id.btnStoryViewsSend, R.id.btnViewsSend};
        Class<?>[] screens = {SelectPostActivity.class, SendFollowerActivity.class, SendStoryViewsActivity.class, SelectVideoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void interstitialOnFirstAndEveryThirdNavigationAndRatingAtTwentyAndForty() throws Exception {
        MainActivity home = home();
        for (int navigation = 1; navigation <= 4; navigation++) {
            home.findViewById(R.id.btnBuyCoins).performClick();
        }
        shadowOf(getMainLooper()).idle();
        // Four navigations show ads on the first and the fourth, giving 2.
        assertEquals(2, adsShown());

        // From 18 the next navigation brings the count to 19 with no prompt; the one after reaches
        // 20 and prompts.
        preferences.edit().putInt("interstitial_ads_count", 18).apply();
        home.findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(0, ratingPrompts());
        home.findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(1, ratingPrompts());
        // From 39 the next navigation reaches 40, the second rating prompt.
        preferences.edit().putInt("interstitial_ads_count", 39).apply();
        home.findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(2, ratingPrompts());
        // is_rated stops the prompt even when the count reaches 20 again.
        preferences.edit().putInt("interstitial_ads_count", 19).putBoolean("is_rated", true).apply();
        home.findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(2, ratingPrompts());
        shadowOf(getMainLooper()).idle();
        // Of counts 19, 20, 40 and 20, only 19 and 40 are one more than a multiple of 3, so two
        // more ads make 4.
        assertEquals(4, adsShown());

        // The count restarts at 0, so the next navigation would be an ad slot, but remove_ads
        // suppresses it.
        preferences.edit().putBoolean("remove_ads", true).putInt("interstitial_ads_count", 0).apply();
        home.findViewById(R.id.btnBuyCoins).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, adsShown());
    }

    private static long ratingPrompts() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.ratingBar) != null).count();
    }

    /**
     * Count 19 makes the next navigation prompt; the BuyCoins intent is consumed so the next
     * started activity is what the rating causes.
     */
    private MainActivity rate(float stars) throws Exception {
        MainActivity home = home();
        preferences.edit().putInt("interstitial_ads_count", 19).apply();
        home.findViewById(R.id.btnBuyCoins).performClick();
        shadowOf(home).getNextStartedActivity();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(stars);
        return home;
    }

    @Test
    public void highRatingOpensTheStorePage() throws Exception {
        // Five stars mark the app rated and open its store page.
        Intent store = shadowOf(rate(5)).getNextStartedActivity();

        assertTrue(preferences.getBoolean("is_rated", false));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talrolia.cheaplike", store.getDataString());
    }

    @Test
    public void lowRatingThanksAndOpensTheContactForm() throws Exception {
        // Four stars leave is_rated false, thank the user, close the prompt and open the contact
        // form.
        rate(4);

        assertFalse(preferences.getBoolean("is_rated", false));
        assertEquals("Thank you for rating", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editmessage_ContactDialog));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.ratingBar) != null && dialog.isShowing()));
    }

    /** Writes a message in the contact form and sends it; returns the day the server gave. */
    private int contact(MainActivity home, String message) throws Exception {
        // The once-per-day rule compares against the server day, so the date must have arrived
        // first.
        assertTrue(await(() -> !preferences.getString("date_short", "").isEmpty()));
        home.findViewById(R.id.fabContact).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editmessage_ContactDialog)).setText(message);
        form.findViewById(R.id.txtsend_ContactDialog).performClick();
        // The day is returned as an int so it can be compared with last_contact_date.
        return Integer.parseInt(preferences.getString("date_short", ""));
    }

    @Test
    public void contactOpensTheMailAppOncePerServerDay() throws Exception {
        MainActivity home = home();
        int day = contact(home, "The order I placed yesterday has not arrived yet.");

        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Constant.SUPPORT_EMAIL, mail.getDataString());
        // The mail text carries the device id registered in setUpHost.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: device-1"));
        assertEquals(day, preferences.getInt("last_contact_date", 0));

        // A second message on the same day is refused with a toast and starts nothing.
        contact(home, "A second message on the same day is not sent.");
        assertEquals("You have already sent a message today", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void tooShortMessageIsNotSent() throws Exception {
        MainActivity home = home();
        // Even with padding, this text is refused as too short, so no mail starts and
        // last_contact_date stays 0.
        contact(home, "   Help me please   ");

        assertEquals("Your message is too short", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, preferences.getInt("last_contact_date", 0));
    }
}
