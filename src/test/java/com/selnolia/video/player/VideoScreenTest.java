package com.selnolia.video.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the video-screen and comment tests: a tall screen so every row of a short list is laid
 * out, real text layout (the description folds by its line count), and small finders for rows,
 * dialogs and the screens a tap opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public abstract class VideoScreenTest extends AppTest {

    /** Opens the video screen as the app does and waits for the info cell. */
    protected static ActivityController<VideoInfoActivity> openVideo(String vid) throws Exception {
        ActivityController<VideoInfoActivity> c = Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent().putExtra("vid", vid)).setup();
        final VideoInfoActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.tVTitle) != null && text(a, R.id.tVTitle).length() > 0);
        return c;
    }

    /** The on-screen view of a list position (the header of an XListView is position 0). */
    protected static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The screen a tap opened, checked against the expected class. */
    protected static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All texts of a view tree, joined by "|". */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Taps the dialog button with this text. */
    protected static void tap(Dialog d, String label) {
        find(d.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of a tree showing this text. */
    protected static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), label);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
