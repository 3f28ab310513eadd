/*
 * Covers the four send screens. Each test moves a slider, taps buy and checks the label and button
 * texts, the order posted to the test server, which raises the matching count in its copy of the
 * profile, the order and transaction stored in the database, and the coins taken. Each successful
 * order is first tried against a failing URL to show that an error leaves the button, the database
 * and the balance untouched. Refusals cover quantities below the minimum, too few coins and a
 * banned user.
 */
package com.talrolia.cheaplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolia.cheaplike.utils.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class OrdersTest extends AppTestBase {

    /**
     * 500 coins cover every order below, so storedOrder can check 500 minus the cost.
     */
    @Before
    public void savedProfileWithCoins() {
        saveProfile("sunny.days");
        preferences.edit().putInt("balance", 500).apply();
    }

    private static Intent likes(String shortcode) {
        // The likes and video views screens read their post from differently named extras.
        return new Intent().putExtra("img_uri", server.local("http://server.example/pictures/" + shortcode + ".png")).putExtra("img_id", shortcode);
    }

    private static Intent videoViews(String shortcode) {
        return new Intent().putExtra("img_uri_SelectVideo", server.local("http://server.example/pictures/" + shortcode + ".png")).putExtra("img_id_SelectVideo", shortcode);
    }

    private static int id(Activity screen, String name) {
        // Ids are looked up by name because every screen names its views seekBar_, btn_ and txt_
        // followed by the same suffix.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /** Moves the screen's slider to a quantity and taps its buy button; returns the texts they showed. */
    private static String order(Activity screen, String suffix, int quantity) {
        ((SeekBar) screen.findViewById(id(screen, "seekBar_" + suffix))).setProgress(quantity);
        TextView button = screen.findViewById(id(screen, "btn_" + suffix));
        // The texts are read before the click, so they show what the slider set rather than what
        // the click changes.
        String shown = ((TextView) screen.findViewById(id(screen, "txt_" + suffix))).getText() + " / " + button.getText();
        button.performClick();
        return shown;
    }

    /** Taps buy while the order server answers with an error, which must let the user try again; then orders. */
    private String orderAfterServerError(Activity screen, String suffix, int quantity) throws Exception {
        String url = Constant.SERVER_URL;
        // An unknown path on the test server makes the order request fail; finally restores the
        // URL even if the wait fails.
        Constant.SERVER_URL = server.local("http://server.example/missing");
        try {
            order(screen, suffix, quantity);
            assertTrue(await(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            Constant.SERVER_URL = url;
        }
        // After the error the button is usable again, no order is stored and no coins are taken.
        assertTrue(screen.findViewById(id(screen, "btn_" + suffix)).isEnabled());
        assertNull(database("orders"));
        assertEquals(500, preferences.getInt("balance", 0));
        return order(screen, suffix, quantity);
    }

    /** Waits for the order to be stored and returns it, after checking the balance it cost. */
    private Map<?, ?> storedOrder(int cost) throws Exception {
        assertTrue(await(() -> "Thank you, your order has been received".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(500 - cost, preferences.getInt("balance", 0));
        // The deduction must reach the database under the device id as well as preferences.
        assertEquals((long) (500 - cost), database("users/device-1/balance"));
        Map<?, ?> orders = (Map<?, ?>) database("orders");
        assertEquals(1, orders.size());
        Map<?, ?> order = (Map<?, ?>) orders.values().iterator().next();
        // The order stores its cost as a negative number, e.g. -100 for 100 coins.
        assertEquals((long) -cost, order.get("cost"));
        assertEquals("device-1", order.get("device_id"));
        return order;
    }

    private static int count(JSONObject object, String path) throws Exception {
        // A path like "edge_liked_by.count" walks into edge_liked_by and reads its count.
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            object = object.getJSONObject(keys[i]);
        }
        return object.getInt(keys[keys.length - 1]);
    }

    private static JSONObject node(int index) throws Exception {
        // Index 1 is post SD01 and index 5 is SD05 in the profile's timeline on the test server.
        return server.profile("sunny.days").getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges").getJSONObject(index).getJSONObject("node");
    }

    @Test
    public void likesOrderIsPostedStoredAndPaid() throws Exception {
        int likes = count(node(1), "edge_liked_by.count");
        // A slider set to 1550 shows and orders 1500 likes for 100 coins.
        assertEquals("1500 likes / Buy with 100 coins", orderAfterServerError(launch(SendLikesActivity.class, likes("SD01")), "sendLikes", 1550));

        Map<?, ?> order = storedOrder(100);
        // order_type is 0 for likes, 1 for followers, 2 for story views and 3 for video views.
        assertEquals(0L, order.get("order_type"));
        assertEquals(1500L, order.get("quantity"));
        assertEquals(likes + 1500, count(node(1), "edge_liked_by.count"));
        // The transaction's id equals the order's order_id, tying the payment to the order.
        Map<?, ?> transaction = (Map<?, ?>) ((Map<?, ?>) database("users/device-1/transactions")).values().iterator().next();
        assertEquals(-100L, transaction.get("cost"));
        assertEquals(1L, transaction.get("type"));
        assertEquals(order.get("order_id"), transaction.get("id"));
    }

    @Test
    public void videoViewsOrderIsPostedStoredAndPaid() throws Exception {
        int views = count(node(5), "video_view_count");
        // 3000 video views cost 200 coins.
        assertEquals("3000 video views / Buy with 200 coins", orderAfterServerError(launch(SendVideoViewsActivity.class, videoViews("SD05")), "sendVideoViews", 3000));

        Map<?, ?> order = storedOrder(200);
        assertEquals(3L, order.get("order_type"));
        assertEquals(views + 3000, count(node(5), "video_view_count"));
    }

    @Test
    public void storyViewsOrderIsPostedForTheProfile() throws Exception {
        assertEquals("1500 story views / Buy with 100 coins", orderAfterServerError(launch(SendStoryViewsActivity.class, new Intent()), "sendStoryViews", 1500));

        Map<?, ?> order = storedOrder(100);
        assertEquals(2L, order.get("order_type"));
        assertEquals(1500L, order.get("quantity"));
    }

    @Test
    public void followersOrderCostsAQuarterCoinEach() throws Exception {
        int followers = count(server.profile("sunny.days"), "edge_followed_by.count");
        // 400 followers cost 100 coins, a quarter coin each.
        assertEquals("400 followers / Buy with 100 coins", orderAfterServerError(launch(SendFollowerActivity.class, new Intent()), "sendFollower", 400));

        Map<?, ?> order = storedOrder(100);
        assertEquals(1L, order.get("order_type"));
        assertEquals(followers + 400, count(server.profile("sunny.days"), "edge_followed_by.count"));
    }

    @Test
    public void everySendScreenRefusesTooFewAndSendsToBuyCoinsWhenCoinsAreShort() {
        // 10 coins cannot pay for any screen's largest order.
        preferences.edit().putInt("balance", 10).apply();
        Activity[] screens = {launch(SendLikesActivity.class, likes("SD01")), launch(SendVideoViewsActivity.class, videoViews("SD05")),
                launch(SendStoryViewsActivity.class, new Intent()), launch(SendFollowerActivity.class, new Intent())};
        String[] suffixes = {"sendLikes", "sendVideoViews", "sendStoryViews", "sendFollower"};
        String[] tooFew = {"At least 100 likes must be chosen", "At least 100 video views must be chosen",
                "At least 100 story views must be chosen", "At least 200 followers must be chosen"};
        int[] maximum = {2000, 50000, 5000, 2500};
        for (int i = 0; i < screens.length; i++) {
            // 99, or 100 for followers, is below each screen's minimum, so the order is refused
            // without opening anything.
            order(screens[i], suffixes[i], i == 3 ? 100 : 99);
            assertEquals(tooFew[i], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screens[i]).getNextStartedActivity());

            order(screens[i], suffixes[i], 100000);
            // A progress of 100000 is clamped to each slider's maximum.
            assertEquals(maximum[i], ((SeekBar) screens[i].findViewById(id(screens[i], "seekBar_" + suffixes[i]))).getProgress());
            assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
            // Too few coins send the user to the coin screen instead of placing the order.
            assertEquals(BuyCoinsActivity.class.getName(), shadowOf(screens[i]).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(database("orders"));
    }

    @Test
    public void bannedUserIsBlockedAndSendsNoOrders() throws Exception {
        preferences.edit().putBoolean("banned", true).apply();
        Activity likes = launch(SendLikesActivity.class, likes("SD01"));
        // The blocking dialog appears as soon as the screen opens.
        assertBanDialogShown();

        order(likes, "sendLikes", 1000);
        order(launch(SendFollowerActivity.class, new Intent()), "sendFollower", 1000);
        // Two quiet seconds with no orders and an unchanged balance show that neither tap sent
        // anything.
        assertFalse(await(2000, () -> database("orders") != null));
        assertEquals(500, preferences.getInt("balance", 0));
    }
}
