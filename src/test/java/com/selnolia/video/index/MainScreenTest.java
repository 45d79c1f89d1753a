/*
 * Checks the main screen's page switching, its back-to-exit rule and its update dialog. assertPage
 * checks three things together: the pager's current item, the title text and the window's status
 * bar colour. assertOnlyChecked reads the checked field of the four bottom RadioButtonTW buttons,
 * and swipes drive the pager with fake drags. The back test swaps in a SecurityManager that turns
 * System.exit into an exception, then puts the old one back. The update test calls
 * updater.checkUpdate directly with a version name, a version code, notes and a URL.
 */
package com.selnolia.video.index;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.library.RadioButtonTW;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (main screen, update check) and job 45 (exit with back twice). */
public class MainScreenTest extends ScreenTest {
    /**
     * The 发现 page (page 4) colours the status bar grey; every other page asserted here uses white.
     */
    private static final int WHITE = 0xFFFFFFFF, TOPIC_GREY = 0xFFF4F4F4;

    @Test
    public void buttonsAndSwipesSwitchPagesTitleAndStatusBar() throws Exception {
        FrameMainActivity main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager_tab);
        assertPage(main, pager, 0, "精选", WHITE);
        // Pages 0 to 2 all belong to the video button, and rBtn_jx, rBtn_fl and rBtn_phb in the
        // top group choose among them.
        assertTrue(main.videoButton.checked);

        click(main, R.id.rBtn_fl);
        assertPage(main, pager, 1, "分类", WHITE);
        assertTrue(((CompoundButton) main.findViewById(R.id.rBtn_fl)).isChecked());
        click(main, R.id.rBtn_phb);
        assertPage(main, pager, 2, "排行榜", WHITE);
        assertTrue(((CompoundButton) main.findViewById(R.id.rBtn_phb)).isChecked());
        click(main, R.id.rBtn_topic);
        // The topic button opens page 4, not page 3, so the bottom buttons do not follow the
        // pager's order.
        assertPage(main, pager, 4, "发现", TOPIC_GREY);
        assertOnlyChecked(main, main.topicButton);
        // Page 4 hides the top group and rLayout_nav.
        assertEquals(View.GONE, main.topGroup.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rLayout_nav).getVisibility());
        click(main, R.id.rBtn_user);
        assertPage(main, pager, 5, "账号", WHITE);
        assertOnlyChecked(main, main.userButton);
        click(main, R.id.rBtn_subscribe);
        assertPage(main, pager, 3, "动态", WHITE);
        assertOnlyChecked(main, main.subscribeButton);
        // rLayout_nav shows again once page 4 is left.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rLayout_nav).getVisibility());
        click(main, R.id.rBtn_video);
        assertPage(main, pager, 0, "精选", WHITE);
        assertOnlyChecked(main, main.videoButton);
        // Returning through the video button selects rBtn_jx along with page 0.
        assertTrue(((CompoundButton) main.findViewById(R.id.rBtn_jx)).isChecked());

        // swipes: the buttons, the title and the status bar follow the page
        for (int page = 1; page <= 4; page++) {
            swipeLeft(main, pager);
        }
        assertPage(main, pager, 4, "发现", TOPIC_GREY);
        assertOnlyChecked(main, main.topicButton);
        swipeRight(main, pager);
        assertPage(main, pager, 3, "动态", WHITE);
        assertOnlyChecked(main, main.subscribeButton);
        swipeRight(main, pager);
        assertPage(main, pager, 2, "排行榜", WHITE);
        // Swiping back into page 2 checks the video button and rBtn_phb again and shows the top
        // group.
        assertOnlyChecked(main, main.videoButton);
        assertTrue(((CompoundButton) main.findViewById(R.id.rBtn_phb)).isChecked());
        assertEquals(View.VISIBLE, main.topGroup.getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        FrameMainActivity main = startMain();
        back(main);
        // The first back only shows the toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 2100 ms puts the next back just past the two-second window.
        Thread.sleep(2100);
        back(main); // more than 2 s later: only the toast again
        // The late back counts as a new first press: a second toast and no exit.
        assertEquals(2, ShadowToast.shownToastCount());
        SecurityManager before = System.getSecurityManager();
        // The empty checkPermission lets everything else through, so only exit is stopped, and it
        // throws with its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This back comes right after the one before, inside the two-second window, so it
            // should exit.
            back(main);
            fail("the second back within 2 s did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Puts the old manager back so later tests do not run with exit blocked.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void updateDialogOnlyForHigherVersionCode() throws Exception {
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getAdapter().getCount() > 4);
        // Gives the config reply time to arrive after the hot list, so an update dialog would have
        // shown by now.
        idle(500);
        assertNull("the seed's versionCode equals the installed one", ShadowDialog.getLatestDialog());

        // Version code 1 is not higher than the installed one, so no dialog appears.
        main.updater.checkUpdate("1.0.1", 1, "当前已是最新版本", "http://www.video-site.example/app.apk");
        assertNull(ShadowDialog.getLatestDialog());
        main.updater.checkUpdate("1.0.2", 2, "修复了一些问题", "http://www.video-site.example/app2.apk");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 1.0.2", shadowOf(dialog).getTitle().toString());
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
        // The positive button opens the new version's URL with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent open = started(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.video-site.example/app2.apk", open.getDataString());
    }

    @Test
    public void configErrorReplyShowsNoUpdate() throws Exception {
        failNext("Utils/getConfig");
        answerNext("Index/getHotVideo", null, 1000); // the hot videos come well after the config
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getAdapter().getCount() > 4);
        // The config request failed, so no update dialog appears even after the hot videos have
        // loaded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void click(FrameMainActivity main, int button) {
        main.findViewById(button).performClick();
    }

    private static void assertPage(FrameMainActivity main, ViewPager pager, int page, String title, int statusBar) {
        assertEquals(page, pager.getCurrentItem());
        assertEquals(title, ((TextView) main.findViewById(R.id.tView_title)).getText().toString());
        // getStatusBarColor exists only from API 21.
        assertEquals(statusBar, main.getWindow().getStatusBarColor());
    }

    private static void assertOnlyChecked(FrameMainActivity main, RadioButtonTW button) {
        // Reads the buttons' own checked field, so exactly the given one of the four must be
        // checked.
        for (RadioButtonTW b : new RadioButtonTW[] {main.videoButton, main.subscribeButton, main.topicButton, main.userButton}) {
            assertEquals(b == button, b.checked);
        }
    }

    private static void swipeLeft(FrameMainActivity main, ViewPager pager) {
        // A negative drag moves the content left, toward the next page, and 0.7 of the width is
        // past half, so the pager settles on that neighbour.
        swipe(main, pager, -0.7f);
    }

    private static void swipeRight(FrameMainActivity main, ViewPager pager) {
        swipe(main, pager, 0.7f);
    }

    /** Drags the pager by a part of its width with the finger and lets the page settle. */
    private static void swipe(FrameMainActivity main, ViewPager pager, float part) {
        // Idles and lays out first, so the pager has its real width and no earlier scroll is still
        // running.
        idle(1000);
        frame(main);
        // beginFakeDrag returns false if a drag is already in progress.
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(part * pager.getWidth());
        pager.endFakeDrag();
        idle(1000);
        frame(main);
    }

    private static void back(FrameMainActivity main) {
        // Only the key-down event is sent, and that is enough for the screen to react to back.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
