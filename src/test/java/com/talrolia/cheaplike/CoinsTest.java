/*
 * Drives the coin screen under Robolectric. Each test opens it and waits for the server date, then
 * checks how a rewarded video, the daily and total limits and purchases change the preferences,
 * the shown balance and the database records kept under the device id. Purchases skip the billing
 * screen: receipts built here go straight to onProductPurchased, and the test server decides
 * whether a token counts as paid.
 */
package com.talrolia.cheaplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CoinsTest extends AppTestBase {

    private BuyCoinsActivity buyCoins() throws Exception {
        BuyCoinsActivity activity = launch(BuyCoinsActivity.class, new Intent());
        // date_short stays empty until the date request answers, and the per-day keys checked
        // below are built from it, so each test must wait.
        assertTrue(await(() -> !preferences.getString("date_short", "").isEmpty()));
        return activity;
    }

    private static TransactionDetails purchase(String productId, String token) {
        // Only the product id and the token vary; the fixed order id lets the stored order_id be
        // checked.
        return new TransactionDetails(new PurchaseInfo("{\"orderId\":\"GPA.0001\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1765000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "signature"));
    }

    @Test
    public void watchedRewardedVideoAddsOneCoinAndCountsIt() throws Exception {
        BuyCoinsActivity activity = buyCoins();
        String day = preferences.getString("date_short", "");
        activity.findViewById(R.id.btnRewards_BuyCoins).performClick();
        assertEquals("14 rewards left today", ShadowToast.getTextOfLatestToast());

        // The reward lands asynchronously, so the per-day counter is awaited before the balance,
        // lifetime count, label and database are read.
        assertTrue(await(() -> preferences.getInt("daily_rewards_piece_" + day, 0) == 1));
        assertEquals(1, preferences.getInt("balance", 0));
        assertEquals(1, preferences.getInt("total_rewards_piece", 0));
        assertEquals("1 coins", ((TextView) activity.findViewById(R.id.txtCoins_BuyCoins)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnRewards_BuyCoins).isEnabled());
        // The record sits under the device id that setUpHost registers.
        Map<?, ?> user = (Map<?, ?>) database("users/device-1");
        assertEquals(1L, user.get("balance"));
        assertEquals(1L, user.get("total_Rewards"));
        assertEquals(1L, user.get("daily_rewards_" + day));
    }

    @Test
    public void rewardsStopAtTheDailyAndTotalLimits() throws Exception {
        BuyCoinsActivity activity = buyCoins();
        // With 15 rewards already counted today, the click is refused with the daily-limit toast.
        preferences.edit().putInt("daily_rewards_piece_" + preferences.getString("date_short", ""), 15).apply();
        activity.findViewById(R.id.btnRewards_BuyCoins).performClick();
        assertEquals("Daily reward limit reached", ShadowToast.getTextOfLatestToast());

        preferences.edit().putInt("total_rewards_piece", 300).apply();
        // A new screen is opened because the disabled state and label for 300 total rewards are
        // read when the screen starts.
        Button rewards = launch(BuyCoinsActivity.class, new Intent()).findViewById(R.id.btnRewards_BuyCoins);
        assertFalse(rewards.isEnabled());
        assertEquals("Total reward limit reached", rewards.getText().toString());
        // performClick calls the listener even on a disabled button, so this also tests the
        // click's own check, at 301.
        preferences.edit().putInt("total_rewards_piece", 301).apply();
        rewards.performClick();
        assertEquals("Total reward limit reached", ShadowToast.getTextOfLatestToast());

        // One quiet second with a zero balance shows that neither refused click credited a coin.
        assertFalse(await(1000, () -> preferences.getInt("balance", 0) > 0));
    }

    @Test
    public void validatedPurchaseCreditsCoinsAndRemovesAds() throws Exception {
        BuyCoinsActivity activity = buyCoins();
        activity.findViewById(R.id.btnCoin500_BuyCoins).performClick();
        // The click only starts the billing flow; nothing is credited before a receipt arrives.
        assertFalse(await(1000, () -> preferences.getInt("balance", 0) > 0));

        // The token is marked paid first, so the validator accepts the receipt passed next.
        server.markPaid("token-500");
        activity.onProductPurchased("coin500", purchase("coin500", "token-500"));

        assertTrue(await(() -> "Purchase successful".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(500, preferences.getInt("balance", 0));
        assertTrue(preferences.getBoolean("remove_ads", false));
        assertEquals("500 coins", ((TextView) activity.findViewById(R.id.txtCoins_BuyCoins)).getText().toString());
        // Purchases are stored under generated keys, so the single entry is taken by iteration.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) database("purchases")).values().iterator().next();
        assertEquals("coin500", stored.get("product_id"));
        assertEquals("GPA.0001", stored.get("order_id"));
        assertEquals("token-500", stored.get("purchaseToken"));
        assertEquals(500L, stored.get("cost"));
        assertEquals(500L, database("users/device-1/balance"));
    }

    @Test
    public void purchaseTheValidatorRefusesBansTheUserStartedFromTheLauncher() throws Exception {
        // A seeded balance of 42, copied in by the launch, shows that the ban zeroes an existing
        // balance.
        FirebaseDatabase.getInstance().getReference("users/device-1").setValue(Map.of("balance", 42, "banned", false, "total_Rewards", 7));
        startApp();
        assertTrue(await(() -> preferences.getInt("balance", 0) == 42));
        BuyCoinsActivity activity = buyCoins();
        // This token was never marked paid, so the validator refuses it.
        activity.onProductPurchased("coin100", purchase("coin100", "token-never-paid"));

        assertTrue(await(() -> "Fake purchase".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> preferences.getInt("balance", -1) == 0));
        assertTrue(preferences.getBoolean("banned", false));
        assertEquals(true, database("users/device-1/banned"));
        assertEquals(0L, database("users/device-1/balance"));
        assertEquals(null, database("purchases"));

        // A later launch reads the stored ban and shows the blocking dialog.
        startApp();
        assertBanDialogShown();
    }
}
