package com.selnolia.video.index;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the browsing tests share: opening the main screen as the splash does, and a user's taps and pulls on lists. */
abstract class ScreenTest extends AppTest {

    static FrameMainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameMainActivity.class);
        FrameMainActivity main = Robolectric.buildActivity(FrameMainActivity.class, intent).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the storage permission request
        return main;
    }

    /** The row at a list position (list headers counted), as the list builds it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Activity from, Class<?> screen, String extra, String value) {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
    }

    /** Pulls the list down well past the refresh threshold and lets go. */
    static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, 100, 10 + 40 * step, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 410, 0));
    }

    /** Taps the list's "加载更多" footer and waits until the next page has been handled. */
    protected static void loadMore(ListView list) throws Exception {
        final TextView footer = (TextView) ((ViewGroup) row(list, list.getAdapter().getCount() - 1)).getChildAt(0);
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        waitFor(() -> footer.getText().toString().equals("加载更多"));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
