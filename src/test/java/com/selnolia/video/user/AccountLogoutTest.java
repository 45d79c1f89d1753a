/*
 * Checks logging out, both by the profile's logout button and when the server rejects the stored
 * session during a user-centre refresh. The first test waits for the feed to fill before logging
 * out. It then expects the profile to close, the user centre to fall back to four rows and the
 * feed to empty. Both tests end in the shared assertLoggedOut check.
 */
package com.selnolia.video.user;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 37: log out from the profile; an answer with err 2 logs out the same way. */
public class AccountLogoutTest extends AccountBase {
    /**
     * Counts only the feed's data rows: adapter count minus header and footer views, so an adapter
     * of 2 with one header and one footer gives 0.
     */
    private static int feedRows(FrameMainActivity main) {
        ListView feed = (ListView) main.findViewById(R.id.sublistView);
        return feed.getAdapter().getCount() - feed.getHeaderViewsCount() - feed.getFooterViewsCount();
    }

    /**
     * The logged-out state: no uid stored, a head row without a name view, and the second row
     * titled as play history.
     */
    private static void assertLoggedOut(FrameMainActivity main) {
        assertNull(new LocalStorage(main).getString("uid"));
        assertNull(row(main, 0).findViewById(R.id.tVName));
        assertEquals("播放历史", text(row(main, 1), R.id.tVVideoTitle));
    }

    @Test
    public void logOutFromProfileResetsUserCentreAndFeed() throws Exception {
        final FrameMainActivity main = mainScreenAs("test", "123456");
        // Waiting for feed rows first makes the later drop to zero show that logging out cleared
        // them.
        waitFor(() -> feedRows(main) > 0);
        UserEditActivity profile = openProfile(main);
        tap(profile, R.id.bLoginOut);
        assertTrue(profile.isFinishing());
        // Four rows is the signed-out user centre; LoginTest sees 4 before login and 7 after.
        waitFor(() -> rows(main) == 4 && feedRows(main) == 0);
        assertLoggedOut(main);

        ListView list = userCentre(main); // signed out, a pull reloads nothing and leaves no spinner
        // Builds a drag by hand: down at y 10, a move to y 410 after 20 ms, and up after 40 ms,
        // all at x 100, a 400-pixel pull.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 410, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 410, 0));
        // Child 0 of the list's first row is read as the refresh header; a height of 0 means no
        // spinner stayed open.
        assertEquals(0, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void answerWithErr2LogsOut() throws Exception {
        final FrameMainActivity main = mainScreenAs("test", "123456");
        // The server no longer takes the stored session (its key differs); the user centre's pull-to-refresh asks again.
        new LocalStorage(main).putString("stale", "key");
        // Triggers the refresh directly instead of by gesture, so the request runs with the
        // altered storage.
        FrameMainActivity.userCenterFragment.onRefresh();
        waitFor(() -> rows(main) == 4);
        // The latest toast must be the expired-login message before the state check runs.
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(main);
    }
}
