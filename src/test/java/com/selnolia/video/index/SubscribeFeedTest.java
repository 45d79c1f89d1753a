/*
 * Checks the subscription feed tab of the main screen against the test server, counting list
 * entries as one header, one footer and one entry per video. Subscriptions are changed through
 * server calls between checks on the screen, and each test removes the subscriptions it added
 * before it ends. The tests follow the feed through login and logout, pull-to-refresh and the
 * load-more footer, a restart with the server unreachable, and the new-video dot on the tab
 * button.
 */
package com.selnolia.video.index;

import android.view.View;
import android.widget.ListView;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: the subscription feed (动态). */
public class SubscribeFeedTest extends ScreenTest {

    @Test
    public void feedFollowsLoginLogoutAndSubscriptions() throws Exception {
        logIn("小明", "123456");
        ok(call("User/addSubscribeChannel", "cid", "2"));
        // The subscription is made while logged in, then the login is cleared so the screen starts
        // as a guest.
        YZMApplication.getInstance().clearLoginInfo(RuntimeEnvironment.getApplication());

        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_subscribe).performClick();
        final ListView feed = (ListView) main.findViewById(R.id.sublistView);
        View dot = main.subscribeButton.findViewById(R.id.iView_circle);
        idle(500);
        // Two entries means no video rows, only the list header and footer, and the dot on the tab
        // stays hidden.
        assertEquals(2, feed.getAdapter().getCount()); // a guest has no feed: list header and footer only
        assertEquals(View.GONE, dot.getVisibility());

        logIn("小明", "123456"); // the login broadcast reloads the feed
        // Four entries beyond header and footer are channel 2's videos; waiting for at least that
        // many lets other subscriptions add rows too.
        waitFor(() -> feed.getAdapter().getCount() >= 2 + 4);
        assertEquals(View.VISIBLE, dot.getVisibility());
        View first = row(feed, 1);
        assertEquals("手游新版本试玩", text(first, R.id.tVVideoTitle));
        assertEquals("游戏时光 发表于：2017-05-08", text(first, R.id.tVChannelTitle));
        int rows = feed.getAdapter().getCount();
        // Compares each neighbouring pair of video rows from position 1 to count minus 2; the
        // dates are yyyy-MM-dd text, so string order is date order, e.g. "2017-05-08" sorts after
        // "2017-05-03".
        for (int i = 2; i < rows - 1; i++) { // newest first
            assertTrue(time(row(feed, i - 1)).compareTo(time(row(feed, i))) >= 0);
        }
        tapRow(feed, 1);
        assertOpens(main, VideoInfoActivity.class, "vid", "8");
        // The count must stay the same: the next page adds no rows and repeats none already shown.
        loadMore(feed); // at most 8 videos: page 1 adds none, and none twice
        assertEquals(rows, feed.getAdapter().getCount());

        ok(call("User/removeSubscribeChannel", "cid", "2"));
        pullDown(feed);
        // Removing channel 2 on the server and pulling to refresh drops its four rows.
        waitFor(() -> feed.getAdapter().getCount() == rows - 4);
        // After the drop the video rows sit at positions 1 to rows minus 6; with rows 8, this
        // checks positions 1 and 2.
        for (int i = 1; i < rows - 5; i++) {
            assertFalse(text(row(feed, i), R.id.tVChannelTitle).startsWith("游戏时光"));
        }

        // Logging out while the screen is open empties the feed back to header and footer.
        YZMApplication.getInstance().clearLoginInfo(main); // log out: the feed reloads empty
        waitFor(() -> feed.getAdapter().getCount() == 2);
    }

    @Test
    public void firstPageIsKeptForTheNextStart() throws Exception {
        logIn("小明", "123456");
        ok(call("User/addSubscribeChannel", "cid", "2"));
        FrameMainActivity main = startMain();
        final ListView feed = (ListView) main.findViewById(R.id.sublistView);
        waitFor(() -> feed.getAdapter().getCount() >= 2 + 4);

        String server = System.getProperty("api.base.url");
        // Port 1 on the local host refuses connections, so the second start cannot reach the
        // server; the old value is put back in finally.
        System.setProperty("api.base.url", "http://127.0.0.1:1/"); // the next start has no network
        try {
            FrameMainActivity next = startMain();
            next.findViewById(R.id.rBtn_subscribe).performClick();
            // The network-failure toast shows the refresh failed; the idle then lets the screen
            // show its kept rows.
            waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            idle(500);
            ListView kept = (ListView) next.findViewById(R.id.sublistView);
            // The same count and first title as on the first screen show that the kept first page
            // is what is displayed.
            assertEquals(feed.getAdapter().getCount(), kept.getAdapter().getCount());
            assertEquals("手游新版本试玩", text(row(kept, 1), R.id.tVVideoTitle));
        } finally {
            System.setProperty("api.base.url", server);
        }
        ok(call("User/removeSubscribeChannel", "cid", "2"));
    }

    @Test
    public void newVideoDotOnlyForVideosNotShownBefore() throws Exception {
        logIn("小明", "123456");
        ok(call("User/addSubscribeChannel", "cid", "3"));
        ok(call("User/addSubscribeChannel", "cid", "2"));
        FrameMainActivity main = startMain();
        final ListView feed = (ListView) main.findViewById(R.id.sublistView);
        // Exactly six videos across channels 3 and 2.
        waitFor(() -> feed.getAdapter().getCount() == 2 + 6);
        final int rows = feed.getAdapter().getCount();

        ok(call("User/removeSubscribeChannel", "cid", "2"));
        FrameMainActivity next = startMain(); // shows the kept rows, then the server's
        final ListView nextFeed = (ListView) next.findViewById(R.id.sublistView);
        View dot = next.subscribeButton.findViewById(R.id.iView_circle);
        // The new screen shows the kept rows, then the server's answer without channel 2's four
        // rows; each remaining row was shown before, so the dot stays hidden.
        waitFor(() -> nextFeed.getAdapter().getCount() == rows - 4);
        assertEquals(View.GONE, dot.getVisibility()); // no video it had not shown

        ok(call("User/addSubscribeChannel", "cid", "2"));
        pullDown(nextFeed);
        waitFor(() -> nextFeed.getAdapter().getCount() == rows);
        // The refresh brings back channel 2's rows, which the previous answer lacked, and the dot
        // appears.
        assertEquals(View.VISIBLE, dot.getVisibility());
        ok(call("User/removeSubscribeChannel", "cid", "2"));
        ok(call("User/removeSubscribeChannel", "cid", "3"));
    }

    private static String time(View row) {
        // Keeps only the text after "发表于：", so "游戏时光 发表于：2017-05-08" becomes "2017-05-08".
        return text(row, R.id.tVChannelTitle).replaceAll(".*发表于：", "");
    }
}
