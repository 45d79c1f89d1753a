/*
 * Checks the start-up path: the launcher activity runs, three seconds of main-looper time pass so
 * its delayed start can fire, and the intent it starts is handed to a fresh main activity. That
 * main activity is then expected to fill its hot-video list and banner pager from the server.
 */
package com.selnolia.video;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher's splash, then the main screen with the server's banners and hot videos. */
public class StartTest extends AppTest {
    @Test
    public void splashOpensMainScreenWithBannersAndHotVideos() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Idling the main looper for 3000 ms runs every post due by then, so the splash's start of
        // the next screen happens before the check below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(FrameMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The captured intent is passed on so the main screen starts with whatever extras the
        // splash gave it.
        final FrameMainActivity main = Robolectric.buildActivity(FrameMainActivity.class, next).setup().get();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        final ViewPager banner = (ViewPager) main.findViewById(R.id.index_viewpager);
        waitFor(() -> hot.getAdapter().getCount() > 3 && banner != null && banner.getAdapter() != null);
        assertTrue(banner.getAdapter().getCount() > 0);
    }
}
