package com.selnolia.video.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.player.VideoInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 38–41: the user centre's messages, watch history, favourites and subscriptions. */
public class UserCentreListsTest extends AppTest {

    /** Opens the main screen's 账号 tab and taps the row titled title; returns the screen that row opens. */
    static <T extends Activity> T openRow(String title, Class<T> screen) {
        FrameMainActivity main = Robolectric.buildActivity(FrameMainActivity.class).setup().get();
        main.findViewById(R.id.rBtn_user).performClick();
        ListView list = (ListView) main.findViewById(R.id.lVUserCenter);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int k = 0; k < rows.getCount(); k++) {
            TextView label = (TextView) rows.getView(k, null, list).findViewById(R.id.tVVideoTitle);
            if (label != null && title.contentEquals(label.getText())) {
                int position = k + list.getHeaderViewsCount();
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals(screen.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(screen, next).setup().get();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The data rows of an XListView (without its header and footer). */
    static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the list's "加载更多" footer and waits until the page has come in. */
    static void loadMore(ListView list) throws Exception {
        final TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        footer.performClick();
        assertEquals("加载中...", footer.getText().toString());
        waitFor(() -> "加载更多".contentEquals(footer.getText()));
    }

    /** Sends a request with the user params, as the app's screens do (used to set up server state). */
    static void call(String path, String... kv) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> params = new ArrayMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        final JSONObject[] answer = new JSONObject[1];
        YZMApplication.getManager().request(app, baseUrl(), path,
                YZMApplication.getInstance().addCommonParams(app, params), null, null, (c, json) -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        assertEquals(answer[0].toString(), 0, answer[0].optInt("err"));
    }

    @Test
    public void systemMessagesListPagedAndOpenTheirBody() throws Exception {
        logIn("test", "123456");
        UserMessageActivity screen = openRow("信息圈", UserMessageActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list).getCount() == 2);
        View top = rows(list).getView(0, null, list);
        assertEquals("话题功能上线", text(top, R.id.tVTtile));
        assertEquals("快去发现页发布你的第一个话题吧", text(top, R.id.tVDescribe));
        assertEquals("2017-05-06", text(top, R.id.tVTime));

        // Load-more asks for the next page (past the end: nothing is added, nothing repeated).
        loadMore(list);
        assertEquals(2, rows(list).getCount());

        int position = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("smid"));
        UserMessageInfoActivity info = Robolectric.buildActivity(UserMessageInfoActivity.class, next).setup().get();
        assertEquals("通知详情", text(info.getWindow().getDecorView(), R.id.tVVideoTitle));
        WebView web = (WebView) info.findViewById(R.id.wBContent);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("欢迎使用！订阅喜欢的频道"));
    }

    @Test
    public void watchHistoryListsPlayedVideosNewestFirstLoggedOut() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (String vid : new String[] {"4", "6"}) {
            VideoInfoActivity video = Robolectric.buildActivity(VideoInfoActivity.class,
                    new Intent().putExtra("vid", vid)).setup().get();
            ListView list = (ListView) video.findViewById(R.id.lVVideoInfo);
            waitFor(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.tVTitle).length() > 0);
            list.getChildAt(0).findViewById(R.id.bPlay).performClick();
        }

        UserHistoryActivity screen = openRow("播放历史", UserHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, rows(list).getCount());
        assertEquals("三分钟看懂新英雄", text(rows(list).getView(0, null, list), R.id.tVVideoTitle));
        assertEquals("吉他摇滚solo教学", text(rows(list).getView(1, null, list), R.id.tVVideoTitle));

        int position = 1 + list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("vid"));
    }

    @Test
    public void favouritesListThePagedFavouriteVideos() throws Exception {
        logIn("test", "123456");
        call("User/addFavoriteVideo", "vid", "5");
        UserFavoriteActivity screen = openRow("收藏夹", UserFavoriteActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list).getCount() > 0);
        int count = rows(list).getCount();
        View top = rows(list).getView(0, null, list);
        assertEquals("独立游戏推荐", text(top, R.id.tVVideoTitle));
        assertEquals("游戏时光", text(top, R.id.tVChannel));

        loadMore(list);
        assertEquals(count, rows(list).getCount());

        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("vid"));
    }

    @Test
    public void subscriptionsListUnsubscribeAndOpenChannel() throws Exception {
        logIn("test", "123456");
        call("User/addSubscribeChannel", "cid", "2");
        call("User/addSubscribeChannel", "cid", "3");
        UserSubscribeActivity screen = openRow("我的订阅", UserSubscribeActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rows(list).getCount() >= 2);
        int count = rows(list).getCount();
        loadMore(list);
        assertEquals(count, rows(list).getCount());

        View top = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals("吉他小站", text(top, R.id.tVVideoTitle));
        assertEquals("吉他弹唱与教学", text(top, R.id.tVMsg2));
        top.findViewById(R.id.iVSubscribe).performClick();
        waitFor(() -> rows(list).getCount() == count - 1);
        assertEquals("游戏时光", text(rows(list).getView(0, null, list), R.id.tVVideoTitle));
        // The server no longer lists it either.
        ListView reopened = (ListView) Robolectric.buildActivity(UserSubscribeActivity.class).setup().get().findViewById(R.id.listView);
        waitFor(() -> rows(reopened).getCount() == count - 1);
        assertEquals("游戏时光", text(rows(reopened).getView(0, null, reopened), R.id.tVVideoTitle));

        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelFrameMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("cid"));
    }
}
