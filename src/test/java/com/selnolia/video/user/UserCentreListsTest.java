/*
 * Tests the four lists reached from the user centre: messages, watch history, favourites and
 * subscriptions. openRow builds a fresh main screen, switches to the account tab and finds a row
 * by its label. It clicks that row and starts the screen from the captured intent. Most tests log
 * in or subscribe through direct server calls first, then check rows, load-more, item clicks, and
 * for subscriptions the removal of the right row. The last test delays one unsubscribe answer past
 * a refresh to check that the answer removes its own channel.
 */
package com.selnolia.video.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.player.VideoInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 38–41: the user centre's messages, watch history, favourites and subscriptions. */
public class UserCentreListsTest extends AppTest {

    /** Opens the main screen's 账号 tab and taps the row titled title; returns the screen that row opens. */
    static <T extends Activity> T openRow(String title, Class<T> screen) {
        // A fresh main screen on each call, so the user centre matches the login state at call
        // time.
        FrameMainActivity main = Robolectric.buildActivity(FrameMainActivity.class).setup().get();
        main.findViewById(R.id.rBtn_user).performClick();
        ListView list = (ListView) main.findViewById(R.id.lVUserCenter);
        // Unwraps the header adapter so k counts data rows only; the click position adds the
        // header count back.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int k = 0; k < rows.getCount(); k++) {
            // getView builds a row view only to read its label; rows without a title view are
            // skipped.
            TextView label = (TextView) rows.getView(k, null, list).findViewById(R.id.tVVideoTitle);
            if (label != null && title.contentEquals(label.getText())) {
                int position = k + list.getHeaderViewsCount();
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                // The started intent is only recorded, so the screen is built from it here.
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(screen.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(screen, next).setup().get();
            }
        }
        // No row carries the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void systemMessagesListPagedAndOpenTheirBody() throws Exception {
        logIn("test", "123456");
        UserMessageActivity screen = openRow("信息圈", UserMessageActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The stub answers with two messages.
        waitFor(() -> rows(list) == 2);
        View top = cell(list, 0);
        assertEquals("话题功能上线", text(top, R.id.tVTtile));
        assertEquals("快去发现页发布你的第一个话题吧", text(top, R.id.tVDescribe));
        assertEquals("2017-05-06", text(top, R.id.tVTime));

        // Load-more asks for the next page (past the end: nothing is added, nothing repeated).
        loadMore(list);
        // Count unchanged after load-more, so the extra page added nothing.
        assertEquals(2, rows(list));

        // Clicks the second message, whose intent carries smid 1.
        int position = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("smid"));
        UserMessageInfoActivity info = Robolectric.buildActivity(UserMessageInfoActivity.class, next).setup().get();
        assertEquals("通知详情", text(info.getWindow().getDecorView(), R.id.tVVideoTitle));
        WebView web = (WebView) info.findViewById(R.id.wBContent);
        // The body arrives asynchronously and is shown through loadDataWithBaseURL, so the test
        // waits for that call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("欢迎使用！订阅喜欢的频道"));
    }

    @Test
    public void watchHistoryListsPlayedVideosNewestFirstLoggedOut() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network before the video screens are built.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Plays video 4 first, then 6; a newest-first history therefore lists video 6 above video
        // 4.
        for (String vid : new String[] {"4", "6"}) {
            VideoInfoActivity video = Robolectric.buildActivity(VideoInfoActivity.class,
                    new Intent().putExtra("vid", vid)).setup().get();
            ListView list = (ListView) video.findViewById(R.id.lVVideoInfo);
            // Waits until the info row below the player has a title, so the video data has loaded
            // before play is tapped.
            waitFor(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.tVTitle).length() > 0);
            list.getChildAt(0).findViewById(R.id.bPlay).performClick();
        }

        // No login here: the history is kept on the device and shows while logged out.
        UserHistoryActivity screen = openRow("播放历史", UserHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, rows(list));
        assertEquals("三分钟看懂新英雄", text(cell(list, 0), R.id.tVVideoTitle));
        assertEquals("吉他摇滚solo教学", text(cell(list, 1), R.id.tVVideoTitle));

        // Row 1 is the older entry, so its intent must carry vid 4.
        int position = 1 + list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("vid"));
    }

    @Test
    public void favouritesListThePagedFavouriteVideos() throws Exception {
        logIn("test", "123456");
        // Adds video 5 to favourites on the server before the list opens.
        ok(call("User/addFavoriteVideo", "vid", "5"));
        UserFavoriteActivity screen = openRow("收藏夹", UserFavoriteActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list) > 0);
        int count = rows(list);
        View top = cell(list, 0);
        assertEquals("独立游戏推荐", text(top, R.id.tVVideoTitle));
        assertEquals("游戏时光", text(top, R.id.tVChannel));

        loadMore(list);
        // Load-more leaves the count unchanged, so nothing is repeated.
        assertEquals(count, rows(list));

        // The first data row opens vid 5, the video added above.
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("vid"));
    }

    @Test
    public void subscriptionsListUnsubscribeAndOpenChannel() throws Exception {
        logIn("test", "123456");
        // Subscribes to channels 2 and 3, so at least two rows are expected.
        ok(call("User/addSubscribeChannel", "cid", "2"));
        ok(call("User/addSubscribeChannel", "cid", "3"));
        UserSubscribeActivity screen = openRow("我的订阅", UserSubscribeActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list) >= 2);
        int count = rows(list);
        loadMore(list);
        assertEquals(count, rows(list));

        // A child index is an adapter position minus the first visible position; the first data
        // row's position is the header count.
        View top = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals("吉他小站", text(top, R.id.tVVideoTitle));
        assertEquals("吉他弹唱与教学", text(top, R.id.tVMsg2));
        // The subscribe icon on a listed row unsubscribes that channel.
        top.findViewById(R.id.iVSubscribe).performClick();
        // The row leaves the open list once the server answers.
        waitFor(() -> rows(list) == count - 1);
        assertEquals("游戏时光", text(cell(list, 0), R.id.tVVideoTitle));
        // The server no longer lists it either.
        ListView reopened = (ListView) Robolectric.buildActivity(UserSubscribeActivity.class).setup().get().findViewById(R.id.listView);
        waitFor(() -> rows(reopened) == count - 1);
        assertEquals("游戏时光", text(cell(reopened, 0), R.id.tVVideoTitle));

        // The remaining first row is channel 2.
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelFrameMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("cid"));
    }

    @Test
    public void unsubscribeAnsweredAfterARefreshRemovesItsOwnRow() throws Exception {
        logIn("test", "123456");
        // Removes channel 3 and adds 1 and 2, so the account starts with exactly two subscriptions
        // whatever earlier tests left.
        ok(call("User/removeSubscribeChannel", "cid", "3"));
        ok(call("User/addSubscribeChannel", "cid", "1"));
        ok(call("User/addSubscribeChannel", "cid", "2"));
        UserSubscribeActivity screen = openRow("我的订阅", UserSubscribeActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list) == 2);
        // 游戏时光 is dropped, answered late; meanwhile 吉他小站 is subscribed elsewhere and the list pulled.
        answerNext("User/removeSubscribeChannel", null, 3000);
        cell(list, 0).findViewById(R.id.iVSubscribe).performClick();
        ok(call("User/addSubscribeChannel", "cid", "3"));
        // The refresh lists three channels, with the newly added one at the top, before the
        // delayed answer lands.
        screen.onRefresh();
        waitFor(() -> rows(list) == 3);
        // The list drops back to two rows once the delayed answer arrives.
        waitFor(() -> rows(list) == 2);
        // The removed row is the tapped channel, not whatever now sits at index 0; otherwise the
        // channel added during the wait would be gone.
        assertEquals("吉他小站", text(cell(list, 0), R.id.tVVideoTitle));
        assertEquals("音乐现场", text(cell(list, 1), R.id.tVVideoTitle));
    }
}
