/*
 * Checks the post-picking and video-picking screens against the replacement server once a profile
 * is saved. Each test launches a screen and uses await to wait until a late slot shows text. It
 * then reads the counts by resource name and takes the next started intent from the Robolectric
 * shadow. The third test destroys both screens before any posts can come back and expects their
 * fields to stay empty.
 */
package com.talrolia.cheaplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PostsTest extends AppTestBase {

    /**
     * Runs before each test, so every screen starts with a saved profile whose posts it can load.
     */
    @Before
    public void savedProfile() {
        saveProfile("sunny.days");
    }

    /**
     * Looks up the TextView by its resource name at run time, so callers can build names such as
     * "textView" + slot. An unknown name gives id 0, no view is found, and the cast call then
     * throws.
     */
    private static String count(Activity activity, String id) {
        return ((TextView) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))).getText().toString();
    }

    @Test
    public void latestTwelvePostsShowLikesAndOpenTheLikesOrder() throws Exception {
        SelectPostActivity posts = launch(SelectPostActivity.class, new Intent());
        // Waits for slot 11 to show text before the loop below checks slots 0 to 11.
        assertTrue(await(() -> count(posts, "textView11").length() > 0));
        for (int slot = 0; slot < 12; slot++) {
            // Expects 10 * slot + 5 likes: slot 0 shows 5, slot 3 shows 35 and slot 11 shows 115.
            assertEquals(String.valueOf(10 * slot + 5), count(posts, "textView" + slot));
        }
        ImageView thumbnail = posts.findViewById(R.id.imageView3);
        // The click below is tried only after the thumbnail's picture has loaded.
        assertTrue(await(() -> thumbnail.getDrawable() != null));

        thumbnail.performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees the next one
        // or null.
        Intent order = shadowOf(posts).getNextStartedActivity();
        assertEquals(SendLikesActivity.class.getName(), order.getComponent().getClassName());
        // Thumbnail 3 maps to post SD03. The expected URI is the picture path with the scheme and
        // host swapped by server.local for the local server's address.
        assertEquals("SD03", order.getStringExtra("img_id"));
        assertEquals(server.local("http://server.example/pictures/SD03.png"), order.getStringExtra("img_uri"));
    }

    @Test
    public void videosAmongTheLatestTwelveShowViewsAndOpenTheViewsOrder() throws Exception {
        SelectVideoActivity videos = launch(SelectVideoActivity.class, new Intent());
        assertTrue(await(() -> count(videos, "textView9_SelectVideo").length() > 0));
        // Only some slots hold videos: slots 2, 5 and 9 show view counts, while slot 0 stays
        // empty.
        assertEquals("250", count(videos, "textView2_SelectVideo"));
        assertEquals("550", count(videos, "textView5_SelectVideo"));
        assertEquals("950", count(videos, "textView9_SelectVideo"));
        assertEquals("", count(videos, "textView0_SelectVideo"));

        videos.findViewById(R.id.imageView0_SelectVideo).performClick();
        // Clicking slot 0, which holds no video, starts no screen.
        assertNull(shadowOf(videos).getNextStartedActivity());
        videos.findViewById(R.id.imageView5_SelectVideo).performClick();
        Intent order = shadowOf(videos).getNextStartedActivity();
        assertNotNull(order);
        assertEquals(SendVideoViewsActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("SD05", order.getStringExtra("img_id_SelectVideo"));
    }

    @Test
    public void screensLeftBeforeTheirPostsArriveAreNotFilled() throws Exception {
        ActivityController<SelectPostActivity> posts;
        ActivityController<SelectVideoActivity> videos;
        synchronized (server) { // the server looks up no profile until both screens are closed
            // setup() followed by pause, stop and destroy runs the whole lifecycle while the lock
            // is held, so both screens are gone before any reply can come back.
            posts = Robolectric.buildActivity(SelectPostActivity.class, new Intent()).setup().pause().stop().destroy();
            videos = Robolectric.buildActivity(SelectVideoActivity.class, new Intent()).setup().pause().stop().destroy();
        }
        // Waits up to 2000 ms and expects neither last slot to fill. A true result would mean a
        // destroyed screen was still written to.
        assertFalse(await(2000, () -> count(posts.get(), "textView11").length() > 0 || count(videos.get(), "textView9_SelectVideo").length() > 0));
    }
}
