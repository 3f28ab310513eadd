/*
 * Starts the app from its launch intent and checks the device record it creates or copies under
 * the device id, and which screen the launcher opens depending on whether a profile is saved.
 */
package com.talrolia.cheaplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Map;

public class LaunchTest extends AppTestBase {

    @Test
    public void newDeviceIsCreatedWithNoCoinsAndOpensProfileChoice() throws Exception {
        assertTrue(startApp() instanceof UserSelectActivity);

        assertTrue(await(() -> !preferences.getString("date_short", "").isEmpty()));
        // Once the date request answers, date_short holds eight characters.
        assertEquals(8, preferences.getString("date_short", "").length());
        Map<?, ?> user = (Map<?, ?>) database("users/device-1");
        assertEquals(0L, user.get("balance"));
        assertEquals(false, user.get("banned"));
        assertEquals("device-1", user.get("device_id"));
    }

    @Test
    public void knownDeviceCopiesItsRecordAndOpensHomeWhenAProfileIsSaved() throws Exception {
        // A record seeded before launch must have its balance, reward count and banned flag copied
        // into preferences.
        FirebaseDatabase.getInstance().getReference("users/device-1").setValue(Map.of("balance", 42, "banned", false, "total_Rewards", 7));
        saveProfile("sunny.days");

        assertTrue(startApp() instanceof MainActivity);

        assertTrue(await(() -> preferences.getInt("balance", 0) == 42));
        assertEquals(7, preferences.getInt("total_rewards_piece", 0));
        assertEquals(false, preferences.getBoolean("banned", true));
    }
}
