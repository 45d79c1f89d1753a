package com.selnolia.video.index;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.YZMApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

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

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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
    static void loadMore(ListView list) throws Exception {
        final TextView footer = (TextView) ((ViewGroup) row(list, list.getAdapter().getCount() - 1)).getChildAt(0);
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        waitFor(() -> footer.getText().toString().equals("加载更多"));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws one frame of the window, which moves on running scroll animations. */
    static void frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Sends a request of the logged-in user, with the params the app adds, and returns the answer. */
    static JSONObject send(String path, String... kv) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        Map<String, String> params = new ArrayMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        YZMApplication.getInstance().addCommonParams(RuntimeEnvironment.getApplication(), params);
        YZMApplication.getManager().request(RuntimeEnvironment.getApplication(), baseUrl(), path, params, null, null,
                (context, json) -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        assertEquals(answer[0].optString("msg"), 0, answer[0].optInt("err"));
        return answer[0];
    }
}
