/*
 * Tests commenting on videos and rankings against the server, with and without a login. Comments
 * are sent from the video screen's bar (CommentEditextActivity) or from a comment button
 * (CommitSendActivity). Each test waits until the sender finishes and the text shows in every list
 * that should reload. Contents carry System.nanoTime so one run's comments differ from those of
 * earlier runs. An agree is checked by its count text and by the resource the thumb drawable came
 * from, and again after reopening.
 */
package com.selnolia.video.commit;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnolia.video.R;
import com.selnolia.video.player.CommentEditextActivity;
import com.selnolia.video.player.VideoInfoActivity;
import com.selnolia.video.player.VideoScreenTest;
import com.selnolia.video.user.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (comment on a video), 6 (all comments) and 7 (ranking comments). */
public class CommentTest extends VideoScreenTest {

    @Test
    public void commentOnVideo() throws Exception {
        logIn("小明", "123456");
        VideoInfoActivity v = openVideo("4").get();
        final ListView list = (ListView) v.findViewById(R.id.lVVideoInfo);
        v.findViewById(R.id.rl_comment).performClick();
        Intent bar = started(v, CommentEditextActivity.class);
        // One string comparison checks both extras at once: id "4" and type "video".
        assertEquals("4|video", bar.getStringExtra("xid") + "|" + bar.getStringExtra("type"));
        final CommentEditextActivity edit = Robolectric.buildActivity(CommentEditextActivity.class, bar).setup().get();
        EditText field = (EditText) edit.findViewById(R.id.tv_comment_showet);
        // Blanks alone must be refused on the client with a toast, and the bar stays open.
        field.setText("   ");
        edit.findViewById(R.id.ig_video_comment_send).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        final String first = "先占个沙发" + System.nanoTime();
        field.setText(first);
        edit.findViewById(R.id.ig_video_comment_send).performClick();
        waitFor(() -> edit.isFinishing() && texts(list).contains(first));

        // "热门评论（n）" opens all comments; a comment sent from the comment button reloads both lists.
        v.findViewById(R.id.tVCommitCount).performClick();
        Intent all = started(v, CommitVideoListActivity.class);
        assertEquals("4", all.getStringExtra("vid"));
        final ListView allList = (ListView) Robolectric.buildActivity(CommitVideoListActivity.class, all).setup().get().findViewById(R.id.lVChannelCommit);
        waitFor(() -> texts(allList).contains(first));
        v.findViewById(R.id.rl_comment).findViewById(R.id.bCommit).performClick();
        Intent button = started(v, CommitSendActivity.class);
        assertEquals("4|video", button.getStringExtra("xid") + "|" + button.getStringExtra("type"));
        final String second = "补充一句" + System.nanoTime();
        final CommitSendActivity send = sendComment(button, second);
        // The second comment must show at row 2 of the video list and row 1 of the all-comments
        // list, with the first moved down to row 3, which proves both lists reloaded.
        waitFor(() -> send.isFinishing() && text(row(list, 2), R.id.tVContent).equals(second)
                && text(row(allList, 1), R.id.tVContent).equals(second));
        assertEquals(first, text(row(list, 3), R.id.tVContent));

        // Agreeing a comment in the video screen: thumb and count change, and stay on reopening.
        row(list, 2).findViewById(R.id.iVAgree).performClick();
        waitFor(() -> text(row(list, 2), R.id.tVAgree).equals("1"));
        final ListView reopened = (ListView) openVideo("4").get().findViewById(R.id.lVVideoInfo);
        waitFor(() -> texts(reopened).contains(second));
        assertEquals("1", text(row(reopened, 2), R.id.tVAgree));
        assertEquals(R.drawable.comment_like_yes, thumb(row(reopened, 2)));
    }

    /** Job 6: ten a page, load more appends; one agree changes thumb and count, kept by the reload. */
    @Test
    public void allCommentsPagedAndAgreed() throws Exception {
        logIn("小明", "123456");
        String tag = "第" + System.nanoTime() + "条";
        // Twelve comments: the newest ten fill the first page, so tag + 1 and tag + 0 are
        // reachable only through load more.
        for (int i = 0; i < 12; i++) {
            ok(call("Comments/sendComment", "xid", "2", "type", "video", "content", tag + i));
        }
        CommitVideoListActivity a = Robolectric.buildActivity(CommitVideoListActivity.class, new Intent().putExtra("vid", "2")).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lVChannelCommit);
        waitFor(() -> rows(list) == 10);
        // Newest first: row 1 holds the last one sent, tag + 11.
        assertEquals(tag + 11, text(row(list, 1), R.id.tVContent));
        assertFalse(texts(list).contains(tag + 0));
        find(list, "加载更多").performClick();
        waitFor(() -> rows(list) >= 12 && texts(list).contains(tag + 0));

        row(list, 1).findViewById(R.id.iVAgree).performClick();
        // The list is back to ten rows after the agree, so agreeing reloads from the first page.
        waitFor(() -> rows(list) == 10 && text(row(list, 1), R.id.tVAgree).equals("1"));
        assertEquals(R.drawable.comment_like_yes, thumb(row(list, 1)));
        row(list, 1).findViewById(R.id.iVAgree).performClick();
        // A second tap on the same comment has no new state to wait for, so the test sleeps and
        // idles and then expects the count still at "1".
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(row(list, 1), R.id.tVAgree));
    }

    /** Job 7: the ranking list; an empty comment is refused by the server; a ranking comment is sent and agreed. */
    @Test
    public void rankingComments() throws Exception {
        logIn("小明", "123456");
        CommitRankingListActivity a = Robolectric.buildActivity(CommitRankingListActivity.class, new Intent().putExtra("rid", "1")).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lVChannelCommit);
        waitFor(() -> texts(list).contains("这期榜单实至名归"));
        a.findViewById(R.id.bCommit).performClick();
        Intent button = started(a, CommitSendActivity.class);
        assertEquals("1|ranking", button.getStringExtra("xid") + "|" + button.getStringExtra("type"));
        // An empty text is sent to the server here, which refuses it with a toast, and the send
        // button turns clickable again once the answer arrives.
        final CommitSendActivity empty = sendComment(button, "");
        waitFor(() -> "请输入评论内容".equals(ShadowToast.getTextOfLatestToast()) && empty.findViewById(R.id.bRight).isClickable());
        assertFalse(empty.isFinishing());
        final String mine = "榜单很准" + System.nanoTime();
        final CommitSendActivity send = sendComment(button, mine);
        waitFor(() -> send.isFinishing() && text(row(list, 1), R.id.tVContent).equals(mine));

        row(list, 1).findViewById(R.id.iVAgree).performClick();
        waitFor(() -> text(row(list, 1), R.id.tVAgree).equals("1"));
        final CommitRankingListActivity again = Robolectric.buildActivity(CommitRankingListActivity.class, new Intent().putExtra("rid", "1")).setup().get();
        final ListView reloaded = (ListView) again.findViewById(R.id.lVChannelCommit);
        waitFor(() -> texts(reloaded).contains(mine));
        assertEquals("1", text(row(reloaded, 1), R.id.tVAgree));
        assertEquals(R.drawable.comment_like_yes, thumb(row(reloaded, 1)));
    }

    /** Logged out: comment and agree open the login screen; a guest's ranking comment is refused. */
    @Test
    public void guestChecks() throws Exception {
        CommitVideoListActivity all = Robolectric.buildActivity(CommitVideoListActivity.class, new Intent().putExtra("vid", "3")).setup().get();
        final ListView list = (ListView) all.findViewById(R.id.lVChannelCommit);
        waitFor(() -> rows(list) > 0);
        all.findViewById(R.id.bCommit).performClick();
        started(all, UserLoginActivity.class);
        row(list, 1).findViewById(R.id.iVAgree).performClick();
        started(all, UserLoginActivity.class);

        CommitRankingListActivity ranking = Robolectric.buildActivity(CommitRankingListActivity.class, new Intent().putExtra("rid", "1")).setup().get();
        final ListView rows = (ListView) ranking.findViewById(R.id.lVChannelCommit);
        waitFor(() -> rows(rows) > 0);
        row(rows, 1).findViewById(R.id.iVAgree).performClick();
        started(ranking, UserLoginActivity.class);
        ranking.findViewById(R.id.bCommit).performClick();
        final CommitSendActivity send = sendComment(started(ranking, CommitSendActivity.class), "路过");
        // Right after the tap the send button stays unclickable until the server's answer comes
        // back.
        assertFalse(send.findViewById(R.id.bRight).isClickable());
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && send.findViewById(R.id.bRight).isClickable());
        assertFalse(send.isFinishing());
    }

    /** Job 6: load more after a failed first page starts the list with the page it gets. */
    @Test
    public void loadMoreAfterFailedFirstPage() throws Exception {
        // The real first page is captured before the failure is primed, then served as the answer
        // to load more.
        String page = ok(call("Comments/getVideoCommentList", "vid", "3", "page", "0", "row", "10")).toString();
        failNext("Comments/getVideoCommentList");
        final int toasts = ShadowToast.shownToastCount();
        CommitVideoListActivity a = Robolectric.buildActivity(CommitVideoListActivity.class, new Intent().putExtra("vid", "3")).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lVChannelCommit);
        // One new toast marks the failed first load.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        answerNext("Comments/getVideoCommentList", page, 0);
        loadMore(list);
        waitFor(() -> texts(list).contains("太好听了，单曲循环中"));
    }

    /** Opens the send screen with the caller's intent, types the text and taps send. */
    private static CommitSendActivity sendComment(Intent intent, String content) {
        // setup runs the screen to resumed before the text is typed, so the content field is
        // already inflated.
        CommitSendActivity send = Robolectric.buildActivity(CommitSendActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.eTContent)).setText(content);
        send.findViewById(R.id.bRight).performClick();
        return send;
    }

    private static int thumb(View row) {
        // Reads which drawable resource the agree image was created from; comment_like_yes after a
        // reopen shows the agree was stored on the server.
        return shadowOf(((ImageView) row.findViewById(R.id.iVAgree)).getDrawable()).getCreatedFromResId();
    }
}
