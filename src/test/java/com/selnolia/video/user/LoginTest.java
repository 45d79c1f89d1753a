/*
 * Tests logging in from the user centre's head row. The first test checks what is stored locally
 * after a successful login: name, uid, key and head picture path. It also checks that the user
 * centre grows from four to seven rows, filled from the user info. The second test checks the
 * order of the empty-field alerts and that a wrong password keeps the screen open with no uid
 * stored.
 */
package com.selnolia.video.user;

import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 28: log in from the user centre's head row. */
public class LoginTest extends AccountBase {
    @Test
    public void logInFromUserCentreHeadRowShowsTheProfileRows() throws Exception {
        final FrameMainActivity main = mainScreen();
        // Four rows before login; the first test later waits for seven.
        assertEquals(4, rows(main));
        tapHeadRow(main);
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        type(login, R.id.eTUsername, "test");
        type(login, R.id.eTPassword, "123456");
        tap(login, R.id.bLogin);
        waitFor(login::isFinishing);

        LocalStorage stored = new LocalStorage(login);
        assertEquals("test", stored.getString("username"));
        // The test account's uid is stored as the string 1.
        assertEquals(1 + "", stored.getString("uid"));
        // Only checks that the key is non-empty, since its value comes from the server.
        assertTrue(stored.getString("key").length() > 0);
        assertTrue(stored.getString("headface").endsWith("/img/head.png"));
        // loginOK reaches the user centre, which loads User/getUserInfo into its head row.
        waitFor(() -> rows(main) == 7 && "test".equals(text(row(main, 0), R.id.tVName)));
        // The head row shows the signature from the loaded user info; rows 1 and 6 are the first
        // and last labelled rows.
        assertEquals("爱看视频", text(row(main, 0), R.id.tVSgin));
        assertTrue(image(row(main, 0), R.id.iVHeadFace).contains("/img/head.png"));
        assertEquals("信息圈", text(row(main, 1), R.id.tVVideoTitle));
        assertEquals("关于", text(row(main, 6), R.id.tVVideoTitle));
    }

    @Test
    public void emptyFieldsAndWrongPasswordKeepTheScreen() throws Exception {
        FrameMainActivity main = mainScreen();
        tapHeadRow(main);
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        // With both fields empty, the user name is checked first; the password alert appears only
        // after a name is typed.
        tap(login, R.id.bLogin);
        assertTrue(alert().contains("请输入用户名"));
        type(login, R.id.eTUsername, "test");
        tap(login, R.id.bLogin);
        assertTrue(alert().contains("请输入密码"));

        type(login, R.id.eTPassword, "wrong-password");
        tap(login, R.id.bLogin);
        // The wrong-password answer comes back asynchronously as a toast, so the test waits for it
        // instead of checking at once.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(new LocalStorage(login).getString("uid"));
    }
}
