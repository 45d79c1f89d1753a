/*
 * Drives swipe-back on the login screen by sending synthetic touch streams to its decor view and
 * stepping the slide by hand. The drag helper sends a down, ten evenly spaced moves and an up,
 * then runs sixty 16 ms frames. The test checks that a drag from mid-screen or a short one leaves
 * the screen open and slid back, while a full drag from the left edge finishes it.
 */
package com.selnolia.video;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selnolia.video.user.UserLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Swipe-back of the screens whose isGestureBack() is true. */
public class SwipeBackTest extends AppTest {

    private static void drag(Activity screen, float fromX, float toX) {
        View decor = screen.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        float y = decor.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps: with fromX 1 and toX 1081, step 3 lands at 1 + 1080 * 3 / 10 = 325.
            float x = fromX + (toX - fromX) * step / 10;
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, toX, y, 0));
        // Robolectric draws no frames, so each frame's computeScroll is run here till the slide settles.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ((ViewGroup) decor).getChildAt(0).computeScroll();
        }
    }

    @Test
    public void aSwipeFromTheLeftEdgeFinishesTheScreenAShortOneOrOneInsideDoesNot() throws Exception {
        Activity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        View page = ((ViewGroup) decor.getChildAt(0)).getChildAt(0); // the content the swipe slides
        int width = decor.getWidth();

        // This drag starts at mid-width, away from the left edge, so the screen must stay.
        drag(screen, width / 2f, width - 1);
        assertFalse(screen.isFinishing());
        // A sixth of the width from the edge is too short, so the page has to settle back to left
        // 0.
        drag(screen, 1, width / 6f);
        assertFalse(screen.isFinishing());
        assertEquals(0, page.getLeft()); // slid back

        drag(screen, 1, width - 1);
        assertTrue(screen.isFinishing());
    }
}
