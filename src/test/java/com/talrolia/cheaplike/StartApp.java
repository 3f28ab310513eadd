package com.talrolia.cheaplike;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start under Robolectric as its host (no test: it asserts nothing). It launches the
 * manifest's launcher against the replacement server and prints the screen it reaches.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = startApp();
        await(() -> !preferences.getString("date", "").isEmpty());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
