/*
 * Drives the actions on the video screen against the test server: the related-video list, the like
 * and favourite toggles, subscribing and opening the channel, the login redirect for guests, and
 * the share panel. Each test opens VideoInfoActivity with a "vid" extra through openVideo, taps
 * views by id and checks the screen each tap starts with started. Tests that change server-side
 * state toggle it a second time at the end to undo it. State is read from the views: a count whose
 * text colour is PINK marks an active like or favourite.
 */
package com.selnolia.video.player;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.R;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.user.UserFavoriteActivity;
import com.selnolia.video.user.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (related videos), 3 (like, favourite), 4 (subscribe, channel page) and 8 (share) of the video screen. */
public class VideoActionsTest extends VideoScreenTest {
    /**
     * Text colour of an active like or favourite count; toggled reads its starting state from it.
     */
    private static final int PINK = Color.parseColor("#f19ec2");

    @Test
    public void relatedVideos() throws Exception {
        VideoInfoActivity a = openVideo("3").get();
        final ListView list = (ListView) a.findViewById(R.id.lVVideoInfo);
        // The header's button switches the list to related videos; three entries are expected once
        // they load.
        row(list, 0).findViewById(R.id.bVideoList).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        View first = row(list, 1);
        assertEquals("乐队现场：摇滚之夜", ((TextView) first.findViewById(R.id.tVVideoTitle)).getText().toString());
        // Tapping the first related row opens its video, vid 2.
        list.performItemClick(first, 1, list.getAdapter().getItemId(1));
        assertEquals("2", started(a, VideoInfoActivity.class).getStringExtra("vid"));
    }

    /** Job 3: the heart and the star change with their counts, stay after reopening; the favourite is listed. */
    @Test
    public void likeAndFavourite() throws Exception {
        logIn("小明", "123456");
        final VideoInfoActivity a = openVideo("6").get();
        final String likes = toggled(a, R.id.ll_XH, R.id.tVXH, R.id.iVXH, "喜欢"),
                favourites = toggled(a, R.id.ll_SC, R.id.tVSC, R.id.iVSC, "收藏");
        // Each poll builds a fresh screen, so the counts it compares come from the server and not
        // from the open screen.
        waitFor(() -> {
            VideoInfoActivity again = openVideo("6").get();
            return text(again, R.id.tVXH).equals(likes) && text(again, R.id.tVSC).equals(favourites);
        });
        // Whether the video is now a favourite is read from the colour after the toggle, so the
        // check holds from either starting state.
        final boolean favourite = ((TextView) a.findViewById(R.id.tVSC)).getCurrentTextColor() == PINK;
        final ListView mine = (ListView) Robolectric.buildActivity(UserFavoriteActivity.class).setup().get().findViewById(R.id.listView);
        // The favourites list must hold the title exactly when the video is a favourite.
        waitFor(() -> texts(mine).contains("三分钟看懂新英雄") == favourite);
        // Toggling both again puts the server back to its state before the test.
        toggled(a, R.id.ll_XH, R.id.tVXH, R.id.iVXH, "喜欢");
        toggled(a, R.id.ll_SC, R.id.tVSC, R.id.iVSC, "收藏");
    }

    /** Taps the like or favourite row: colour and icon flip, the count goes +1 or -1; gives the new text. */
    private static String toggled(VideoInfoActivity a, int button, int label, int icon, String name) {
        TextView count = (TextView) a.findViewById(label);
        boolean on = count.getCurrentTextColor() == PINK;
        // Strips every non-digit, so "喜欢(12)" gives 12; the expected text after the tap is then
        // "喜欢(11)" if it was on, else "喜欢(13)".
        int n = Integer.parseInt(count.getText().toString().replaceAll("\\D", ""));
        a.findViewById(button).performClick();
        assertEquals(name + "(" + (on ? n - 1 : n + 1) + ")", count.getText().toString());
        assertEquals(!on, count.getCurrentTextColor() == PINK);
        // The icon is checked by the resource it was created from; either selected drawable
        // counts, since the method serves both rows.
        int drawn = shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId();
        assertEquals(!on, drawn == R.drawable.video_buttom_xh_selected || drawn == R.drawable.video_buttom_sc_selected);
        return count.getText().toString();
    }

    /** Job 4: subscribe from the channel row (kept after reopening); logo and name open the channel page. */
    @Test
    public void subscribeAndOpenChannel() throws Exception {
        logIn("小明", "123456");
        final VideoInfoActivity a = openVideo("7").get();
        String before = text(a, R.id.tVSubscribe);
        // The expected label is the opposite of the current one, so the test works whether the
        // channel starts subscribed or not.
        final String after = before.equals("订阅") ? "已订阅" : "订阅";
        a.findViewById(R.id.tVSubscribe).performClick();
        waitFor(() -> text(a, R.id.tVSubscribe).equals(after));
        // A newly opened screen shows the same label, so the change reached the server.
        assertEquals(after, text(openVideo("7").get(), R.id.tVSubscribe));
        // A second tap restores the starting subscription.
        a.findViewById(R.id.tVSubscribe).performClick();
        waitFor(() -> text(a, R.id.tVSubscribe).equals(before));

        // Both the logo and the name open the channel screen with cid 2.
        a.findViewById(R.id.iVChannel).performClick();
        assertEquals("2", started(a, ChannelFrameMainActivity.class).getStringExtra("cid"));
        a.findViewById(R.id.tVChannel).performClick();
        assertEquals("2", started(a, ChannelFrameMainActivity.class).getStringExtra("cid"));
    }

    /** Logged out, like, favourite, subscribe, comment and agree open the login screen. */
    @Test
    public void guestIsSentToLogin() throws Exception {
        final VideoInfoActivity a = openVideo("3").get();
        // Waits until the comment rows with their agree icons are shown, so the last id in the
        // loop exists.
        waitFor(() -> a.findViewById(R.id.iVAgree) != null);
        String likes = text(a, R.id.tVXH);
        for (int id : new int[] {R.id.ll_XH, R.id.ll_SC, R.id.tVSubscribe, R.id.rl_comment, R.id.iVAgree}) {
            a.findViewById(id).performClick();
            // Each tap must start the login screen; started takes that intent off the queue, so
            // the next check sees only its own.
            started(a, UserLoginActivity.class);
        }
        a.findViewById(R.id.rl_comment).findViewById(R.id.bCommit).performClick();
        started(a, UserLoginActivity.class);
        // The like count is unchanged, so a guest's tap sent no like.
        assertEquals(likes, text(a, R.id.tVXH));
    }

    /** Job 8: the panel fades in; a platform closes it on the share SDK's answer; copy; no share info. */
    @Test
    public void share() throws Exception {
        final VideoInfoActivity a = openVideo("4").get();
        View panel = a.findViewById(R.id.rLShare);
        // Waits until the share info has been loaded into the shareObj field; screen b below shows
        // the dialog that appears when there is none.
        waitFor(() -> ReflectionHelpers.getField(a, "shareObj") != null);
        a.findViewById(R.id.ll_FX).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel is shown at alpha 0 and reaches full alpha within 600 ms.
        assertEquals(0f, panel.getAlpha(), 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, panel.getAlpha(), 0.01);
        a.findViewById(R.id.iVSina).performClick();
        // The panel stays open until the queued answer of the share SDK runs on the main looper.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        a.findViewById(R.id.ll_FX).performClick();
        a.findViewById(R.id.iVCoyp).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text names the title and a link built from the vid.
        assertEquals("我正在看《吉他摇滚solo教学》，一起来看吧：http://www.video-site.example/video/getVideo/4",
                clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());

        // Back closes an open panel before leaving.
        a.findViewById(R.id.ll_FX).performClick();
        // Back is consumed: it closes the open panel and the activity keeps running.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(a.isFinishing());

        // A video the server does not know (a banner link may name one) has no share info.
        VideoInfoActivity b = Robolectric.buildActivity(VideoInfoActivity.class, new Intent().putExtra("vid", "999999")).setup().get();
        b.findViewById(R.id.ll_FX).performClick();
        // Tapping share then shows a dialog saying sharing is unavailable, and the panel stays
        // hidden.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("当前视频分享不可用"));
        assertEquals(View.GONE, b.findViewById(R.id.rLShare).getVisibility());
    }
}
