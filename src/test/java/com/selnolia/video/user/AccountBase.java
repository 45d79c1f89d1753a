package com.selnolia.video.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account tests: the main screen's user centre, opened screens, alerts, SMS codes. */
public abstract class AccountBase extends AppTest {
    /** The server's log, where it prints the SMS codes it sends ("SMS to <phone>: <code>"). */
    private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private static boolean reading;

    @BeforeClass
    public static void readServerLog() {
        if (!reading) {
            reading = true;
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    synchronized (serverLog) {
                        serverLog.write(b);
                    }
                }
            }, true));
        }
    }

    /** A code's 60 s wait is app-wide: one a test leaves running is let run out. */
    @After
    public void waitOutCodeCountdown() {
        if (YZMApplication.getInstance().retryCount != 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
    }

    protected static String smsCode(String phone) throws Exception {
        synchronized (serverLog) {
            Matcher m = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(serverLog.toString("UTF-8"));
            String code = null;
            while (m.find()) {
                code = m.group(1);
            }
            return code;
        }
    }

    protected static String newPhone() {
        return String.format("139%08d", System.nanoTime() % 100000000L);
    }

    /** Registers a new user (password 123456) through the server's phone-code steps; returns {username, phone}. */
    protected static String[] newUser() throws Exception {
        String phone = newPhone(), name = "u" + System.nanoTime();
        call("User/getPhoneCode", "phone", phone);
        String code = smsCode(phone);
        call("User/checkCode", "phone", phone, "code", code);
        ok(call("User/register", "phone", phone, "code", code, "username", name, "password", "123456"));
        return new String[] {name, phone};
    }

    protected static FrameMainActivity mainScreen() {
        return Robolectric.buildActivity(FrameMainActivity.class).setup().get();
    }

    protected static ListView userCentre(Activity main) {
        return (ListView) main.findViewById(R.id.lVUserCenter);
    }

    /** The user centre's menu rows (the list's pull header not counted). */
    protected static int rows(Activity main) {
        ListView list = userCentre(main);
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The user centre's row as its adapter draws it; row 0 is the head row. */
    protected static View row(Activity main, int index) {
        ListView list = userCentre(main);
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    /** The URL of the image the view is loading or shows (as the image loader's memory cache keys it), else "". */
    protected static String image(View parent, int id) {
        ImageView view = (ImageView) parent.findViewById(id);
        String url = ImageLoader.getInstance().getLoadingUriForView(view);
        if (url == null && view.getDrawable() instanceof BitmapDrawable) {
            MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
            for (String key : cache.keys()) {
                url = cache.get(key) == ((BitmapDrawable) view.getDrawable()).getBitmap() ? key : url;
            }
        }
        return url == null ? "" : url;
    }

    /** Logs in, opens the main screen and waits until the user centre shows the user's head row. */
    protected static FrameMainActivity mainScreenAs(final String user, String password) throws Exception {
        logIn(user, password);
        final FrameMainActivity main = mainScreen();
        waitFor(() -> rows(main) == 7 && user.equals(text(row(main, 0), R.id.tVName)));
        return main;
    }

    /** Opens the profile from the user centre's head row. */
    protected static UserEditActivity openProfile(Activity main) throws Exception {
        tapHeadRow(main);
        return opened(main, UserEditActivity.class);
    }

    protected static void tapHeadRow(Activity main) {
        ListView list = userCentre(main);
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** The screen that from's last tap started (once its request has answered), built as Android builds it from that intent. */
    protected static <T extends Activity> T opened(final Activity from, final Class<T> screen) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    protected static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    protected static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** All texts of the latest dialog (title, content, buttons), joined by "|". */
    protected static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the latest dialog's button that reads label. */
    protected static void tapAlert(String label) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        decor.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
