/*
 * Exercises the channel page, opened with a "cid" extra against the server, through its three
 * tabs. The home list's header row shows the channel and the next row four videos, the video tab
 * shows two videos a row and pages, and the comments tab pages, sends and reloads. Rows are
 * reached through row and scroll, which idle the main looper and force a measure and layout so the
 * list's children match its adapter without waiting for a frame. One test primes failed and canned
 * server answers to cover ownerless channels and load more before any first page.
 */
package com.selnolia.video.channel;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.R;
import com.selnolia.video.commit.CommitSendActivity;
import com.selnolia.video.player.VideoInfoActivity;
import com.selnolia.video.user.UserLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel page (extra "cid"): home tab, video tab (two a row, load more), comments tab. Its list
 * helpers serve the search and topic tests too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, for the folded description
@Config(qualifiers = "h1600dp") // a tall screen: the lists show all their rows
public class ChannelTest extends AppTest {

    /**
     * The channel id goes in as the "cid" string extra, and setup runs the activity through
     * create, start and resume.
     */
    private static ChannelFrameMainActivity open(String cid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelFrameMainActivity.class);
        intent.putExtra("cid", cid);
        return Robolectric.buildActivity(ChannelFrameMainActivity.class, intent).setup().get();
    }

    /** Data row k as the list shows it (its header is position 0), scrolled into view if need be. */
    public static View row(ListView list, int k) {
        // Laying out at the current position first makes the first and last visible positions
        // current before they are compared.
        scroll(list, -1);
        // Row k sits at adapter position k + 1 because of the header; with first visible 4 and
        // last 9, k = 2 (position 3) gets scrolled to, while k = 5 is child 6 - 4 = 2.
        if (k + 1 < list.getFirstVisiblePosition() || k + 1 > list.getLastVisiblePosition()) {
            scroll(list, k + 1);
        }
        return list.getChildAt(k + 1 - list.getFirstVisiblePosition());
    }

    /** Scrolls the list to a position (none for -1) and lays it out at once, as the next frame would. */
    public static void scroll(AbsListView list, int position) {
        // Idling first lets posted adapter changes reach the list; setSelection only asks for a
        // layout, so the measure and layout below apply it now.
        shadowOf(Looper.getMainLooper()).idle();
        if (position >= 0) {
            list.setSelection(position);
        }
        // Measuring exactly at the list's current size keeps its bounds while the layout call
        // repopulates its children for the new position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void homeTabShowsTheChannelAndVideoTabPagesItsVideos() throws Exception {
        ChannelFrameMainActivity page = open("2");
        final ListView list = (ListView) page.findViewById(R.id.lVChannelIndex);
        // Both the header text and the fourth video title are waited for, since the channel info
        // and the video list come from separate requests.
        waitFor(() -> text(row(list, 0), R.id.tVChannel).length() > 0 && text(row(list, 1), R.id.tVVideo3).length() > 0);
        final View head = row(list, 0);
        assertEquals("游戏时光", text(head, R.id.tVChannel));
        // "4视频" matches the channel's four videos, while subscriber and play counts depend on
        // server state, so they are matched only as digits.
        assertTrue(text(head, R.id.tVTime).matches("4视频 \\d+订阅 \\d+播放"));
        assertEquals("原频道：Game Time", text(head, R.id.tVCYChannel));
        assertEquals("原链接：http://www.video-site.example/channel/2", text(head, R.id.tVCYLink));
        assertTrue(text(head, R.id.tVDescription).startsWith("说明：新游试玩与经典回顾"));
        assertEquals("阿游", text(head, R.id.tVUsername));
        waitFor(() -> ((ImageView) head.findViewById(R.id.iVChannelBg)).getDrawable() != null
                && ((ImageView) head.findViewById(R.id.iVChannel)).getDrawable() != null
                && ((ImageView) head.findViewById(R.id.iVHeadFace)).getDrawable() != null);

        // the long description is folded to three lines; the button unfolds and folds it
        TextView description = (TextView) head.findViewById(R.id.tVDescription);
        TextView more = (TextView) head.findViewById(R.id.tVCmore);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Three lines folded, 99 unfolded; the button text changes along with the line limit.
        assertEquals(3, description.getMaxLines());
        more.performClick();
        assertEquals(99, description.getMaxLines());
        assertEquals("收缩简介", more.getText().toString());
        more.performClick();
        assertEquals(3, description.getMaxLines());

        // the owner's link opens in the browser
        head.findViewById(R.id.tVUserAdd).performClick();
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.video-site.example/channel/2", link.getDataString());

        // subscribing needs a login; logged in (the page reloads) the button toggles
        assertEquals("订阅", text(head, R.id.tVSubscribe));
        head.findViewById(R.id.tVSubscribe).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        logIn("小明", "123456");
        // Logging in makes the page reload and replace the header view, so the wait is for row 0
        // to be a new view, and the old head is not used after this.
        waitFor(() -> row(list, 0) != head);
        // The starting state depends on what earlier runs left on the server, so the two clicks
        // are ordered to flip from the shown label and back. For example, a shown "订阅" expects
        // "已订阅" and then "订阅", which leaves the subscription as it was.
        for (final String now : text(row(list, 0), R.id.tVSubscribe).equals("订阅") ? new String[] {"已订阅", "订阅"} : new String[] {"订阅", "已订阅"}) {
            row(list, 0).findViewById(R.id.tVSubscribe).performClick();
            waitFor(() -> text(row(list, 0), R.id.tVSubscribe).equals(now));
        }

        View videos = row(list, 1);
        assertEquals("手游新版本试玩", text(videos, R.id.tVVideo0));
        assertEquals("05:05", text(videos, R.id.iVTime0));
        assertEquals("经典单机游戏回顾", text(videos, R.id.tVVideo1));
        assertEquals("三分钟看懂新英雄", text(videos, R.id.tVVideo2));
        assertEquals("独立游戏推荐", text(videos, R.id.tVVideo3));
        // The fourth thumbnail opens that video's screen with its id as the "vid" string extra.
        videos.findViewById(R.id.iVVideoImg3).performClick();
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("5", video.getStringExtra("vid"));

        // "更多视频 >" switches to the video tab: two videos a row
        videos.findViewById(R.id.tVDescribe).performClick();
        assertEquals(1, page.viewPager.getCurrentItem());
        assertTrue(((RadioButton) page.findViewById(R.id.rBtn_video)).isChecked());
        final ListView all = (ListView) page.findViewById(R.id.lVChannelVideo);
        // The four videos fill two rows of two, so the fourth, "独立游戏推荐", is the right cell of row
        // 1.
        waitFor(() -> rows(all) == 2);
        assertEquals("手游新版本试玩", text(row(all, 0), R.id.tVVideo0));
        assertEquals("经典单机游戏回顾", text(row(all, 0), R.id.tVVideo1));
        assertEquals("独立游戏推荐", text(row(all, 1), R.id.tVVideo1));
        // lLR1 is the right-hand cell of row 0, which holds the second video, id "7".
        row(all, 0).findViewById(R.id.lLR1).performClick();
        assertEquals("7", shadowOf(page).getNextStartedActivity().getStringExtra("vid"));
        // the next page is past the channel's four videos: nothing is added twice
        loadMore(all);
        assertEquals(2, rows(all));
    }

    @Test
    public void commentsTabPagesSendsAndReloads() throws Exception {
        ChannelFrameMainActivity page = open("3");
        page.findViewById(R.id.rBtn_commit).performClick();
        assertEquals(2, page.viewPager.getCurrentItem());
        page.findViewById(R.id.bCommit).performClick();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        logIn("test", "123456");
        // A nanoTime tag keeps this run's comments apart from those left by earlier runs on the
        // same server.
        String tag = "c" + System.nanoTime() + " ";
        // Eleven comments are one more than a page of ten, so the newest ten fill the first page
        // and the oldest, tag + 1, appears as row 10 only after load more.
        for (int i = 1; i <= 11; i++) {
            assertEquals(0, call("Comments/sendComment", "type", "channel", "xid", "3", "content", tag + i).optInt("err"));
        }
        // A freshly opened page makes its first load see all eleven new comments.
        page = open("3");
        page.findViewById(R.id.rBtn_commit).performClick();
        final ListView list = (ListView) page.findViewById(R.id.lVChannelCommit);
        waitFor(() -> rows(list) == 10);
        View first = row(list, 0);
        assertEquals(tag + 11, text(first, R.id.tVContent));
        assertEquals("test", text(first, R.id.tVUsername));
        assertTrue(text(first, R.id.tVTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        loadMore(list);
        assertTrue(rows(list) > 10);
        Set<String> shown = new HashSet<>();
        // Each comment's floor label is unique, so a repeat would mean load more appended rows
        // already shown.
        for (int i = 0; i < rows(list); i++) {
            assertTrue("no comment twice", shown.add(text(cell(list, i), R.id.tVLou)));
        }
        assertEquals(tag + 1, text(row(list, 10), R.id.tVContent));

        // a new comment through CommitSendActivity: the tab reloads from the first page
        page.findViewById(R.id.bCommit).performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(CommitSendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("3", send.getStringExtra("xid"));
        assertEquals("channel", send.getStringExtra("type"));
        CommitSendActivity sender = Robolectric.buildActivity(CommitSendActivity.class, send).setup().get();
        ((EditText) sender.findViewById(R.id.eTContent)).setText(tag + "new");
        sender.findViewById(R.id.bRight).performClick();
        // The sender finishing and the new comment at the top show the tab reloaded. The row count
        // back at 10 then confirms the appended second page was dropped.
        waitFor(() -> sender.isFinishing() && text(row(list, 0), R.id.tVContent).equals(tag + "new"));
        assertEquals(10, rows(list));
    }

    /** A channel without an owner shows; load more before any page has come in starts the list. */
    @Test
    public void noOwnerAndLoadMoreAfterFailedFirstPages() throws Exception {
        // The real channel info is fetched, stripped of "channelUser" and served as the next
        // answer, so the page sees a channel with no owner.
        JSONObject info = ok(call("Channel/getChannelInfo", "cid", "1"));
        info.getJSONObject("info").remove("channelUser");
        // The real first pages are captured now and served later, after the primed failures have
        // been used up.
        String videos = ok(call("Channel/getVideoList", "cid", "1", "page", "0", "row", "10")).toString();
        String comments = ok(call("Comments/getChannelCommentList", "cid", "1", "page", "0", "row", "10")).toString();
        // Primed answers and failures are used in request order, so the two getVideoList failures
        // cover the home tab and then the video tab.
        answerNext("Channel/getChannelInfo", info.toString(), 0);
        failNext("Channel/getVideoList"); // the home tab's four
        failNext("Channel/getVideoList"); // the video tab's first page
        failNext("Comments/getChannelCommentList");
        final int toasts = ShadowToast.shownToastCount();
        ChannelFrameMainActivity page = open("1");
        final ListView list = (ListView) page.findViewById(R.id.lVChannelIndex);
        // Three new toasts, one per failed load, together with the channel title show that every
        // first load has ended.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 3 && text(row(list, 0), R.id.tVChannel).equals("音乐现场"));
        assertEquals("", text(row(list, 0), R.id.tVUsername));

        page.findViewById(R.id.rBtn_video).performClick();
        ListView all = (ListView) page.findViewById(R.id.lVChannelVideo);
        // Load more with nothing loaded yet has to take this canned first page and show it from
        // row 0.
        answerNext("Channel/getVideoList", videos, 0);
        loadMore(all);
        assertEquals("夏日流行金曲串烧", text(row(all, 0), R.id.tVVideo0));

        page.findViewById(R.id.rBtn_commit).performClick();
        ListView said = (ListView) page.findViewById(R.id.lVChannelCommit);
        answerNext("Comments/getChannelCommentList", comments, 0);
        loadMore(said);
        assertEquals("每期都看，求更新", text(row(said, 0), R.id.tVContent));
    }
}
