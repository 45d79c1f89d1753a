/*
 * Drives the user-centre settings and about screens under Robolectric and checks what the user
 * sees after each tap. The settings test picks a video definition, builds a second instance of the
 * screen to prove the choice outlives the first, then fills the cache directory and confirms that
 * clearing it leaves nothing behind. The about test covers three update-check outcomes, which are
 * asserted through waitFor instead of at once. The dialog that is current before a click is kept
 * so the test can tell when a new one appears. Last, it follows the agreement, feedback and rating
 * links.
 */
package com.selnolia.video.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.R;
import com.selnolia.video.other.OtherWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.selnolia.video.user.UserCentreListsTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 42–44: settings (video definition, clear cache) and about (version, update, agreement, feedback, rating). */
public class UserCentreSettingsTest extends AppTest {

    @Test
    public void settingsKeepTheDefinitionAndClearTheCache() throws Exception {
        UserSettingActivity screen = openRow("设置", UserSettingActivity.class);
        TextView label = (TextView) screen.findViewById(R.id.tVVideo);
        assertEquals("超清", label.getText().toString());
        screen.findViewById(R.id.lLVideo).performClick();
        // Item 0 of the definition dialog is 标清, so picking it changes the label away from the
        // default 超清.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("标清", label.getText().toString());
        // A freshly built second instance must also show 标清, so the choice is kept beyond the
        // first activity's label.
        UserSettingActivity again = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals("标清", ((TextView) again.findViewById(R.id.tVVideo)).getText().toString());

        File cached = new File(again.getCacheDir(), "images/cover.jpg");
        // mkdirs must return true, so the images folder is new here; the check below then proves
        // that clearing removes a nested directory as well as files, since the cache dir must end
        // with no entries at all.
        assertTrue(cached.getParentFile().mkdirs());
        new FileOutputStream(cached).close();
        again.findViewById(R.id.lLCache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work that the confirm button posted, so the emptied
        // directory and the toast are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, again.getCacheDir().list().length);
        assertEquals("缓存清理成功！~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionChecksUpdateAndOpensAgreementFeedbackAndRating() throws Exception {
        UserAboutActivity screen = openRow("关于", UserAboutActivity.class);
        assertEquals("V1.0.1", ((TextView) screen.findViewById(R.id.tVVersion)).getText().toString());

        // The server's version (code 1) is the installed one: the app says it is the newest.
        screen.findViewById(R.id.tVUpdate).performClick();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // An older install (code 0): the server's version is offered in the update dialog.
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).versionCode = 0;
        // Kept so the wait below can tell the update dialog apart from a dialog that was already
        // showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.tVUpdate).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("发现新版本 1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A failed check is told as such.
        failNext("Utils/getConfig");
        screen.findViewById(R.id.tVUpdate).performClick();
        waitFor(() -> "出错了".equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.tVAgreement).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The agreement row passes article id 1 as a string extra, and the web screen is then
        // built from that same intent.
        assertEquals("1", next.getStringExtra("aid"));
        OtherWebActivity web = Robolectric.buildActivity(OtherWebActivity.class, next).setup().get();
        WebView content = (WebView) web.findViewById(R.id.wBContent);
        // The title and the HTML are read only after loadDataWithBaseURL has been called, since
        // before that there is nothing to check.
        waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tVVideoTitle)).getText().toString());
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("欢迎使用本应用"));

        screen.findViewById(R.id.lLFeedback).performClick();
        assertEquals("意见反馈", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        screen.findViewById(R.id.lLScore).performClick();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Rating opens the store page for this app through the market scheme with its own package
        // name.
        assertEquals("market://details?id=" + screen.getPackageName(), next.getDataString());
    }
}
