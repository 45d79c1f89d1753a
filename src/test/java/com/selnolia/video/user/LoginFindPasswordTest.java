/*
 * Covers the forgotten-password flow. The first test starts from the user centre's head row and
 * opens the login screen and then the reset screen. It fetches a phone code through
 * RegisterTest.getCode, sets a new password and confirms the success alert. It then logs in with
 * the new password. The second test builds the reset screen on its own and walks the validation
 * order: a ten-digit phone number, a repeated code request during the wait, a missing code, a
 * five-character password, and finally a wrong code, which must leave the screen open.
 */
package com.selnolia.video.user;

import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 30: reset a forgotten password by phone code, from the login screen. */
public class LoginFindPasswordTest extends AccountBase {
    @Test
    public void resetByPhoneCodeThenLogInWithTheNewPassword() throws Exception {
        // The array's index 0 is used as the user name and index 1 as the phone number.
        String[] user = newUser();
        FrameMainActivity main = mainScreen();
        tapHeadRow(main);
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        tap(login, R.id.tVFindPassword);
        UserFindPWDActivity find = opened(login, UserFindPWDActivity.class);
        type(find, R.id.eText_phone, user[1]);
        String code = RegisterTest.getCode(find);
        type(find, R.id.eText_code, code);
        type(find, R.id.eText_password, "new-pass-1");
        tap(find, R.id.btn_next);
        // The success answer arrives asynchronously, so the test waits for the alert before
        // tapping its button.
        waitFor(() -> alert().contains("修改密码成功"));
        tapAlert("确定");
        assertTrue(find.isFinishing());

        // The login screen is still open under the finished reset screen, so the new password is
        // typed there.
        type(login, R.id.eTUsername, user[0]);
        type(login, R.id.eTPassword, "new-pass-1");
        tap(login, R.id.bLogin);
        waitFor(login::isFinishing);
        assertEquals(user[0], new LocalStorage(main).getString("username"));
        // Runs the 61 s idle on the finished reset screen and checks that its code button text has
        // reset.
        RegisterTest.waitOutCountdown(find);
    }

    @Test
    public void checksPhoneWaitCodeAndPassword() throws Exception {
        String[] user = newUser();
        UserFindPWDActivity find = Robolectric.buildActivity(UserFindPWDActivity.class).setup().get();
        // Ten digits, one short of the eleven the message asks for, so both the code button and
        // the next button are refused.
        type(find, R.id.eText_phone, "1390000000");
        tap(find, R.id.bCode);
        assertTrue(alert().contains("请输入正确的11位手机号"));
        tap(find, R.id.btn_next);
        assertTrue(alert().contains("请输入正确的11位手机号"));

        type(find, R.id.eText_phone, user[1]);
        String code = RegisterTest.getCode(find);
        tap(find, R.id.bCode);
        // Accepting 60 or 59 allows one second to pass between sending the code and this second
        // tap.
        assertTrue(alert(), alert().matches(".*请在(60|59)秒后重试发送验证码.*"));
        tap(find, R.id.btn_next);
        assertTrue(alert().contains("请输入验证码"));
        // Picks a code that always differs from the real one: 000001 if the real code is 000000,
        // otherwise 000000.
        type(find, R.id.eText_code, code.equals("000000") ? "000001" : "000000");
        // Five characters, one under the six-character minimum; 123456 then passes that check and
        // reaches the server.
        type(find, R.id.eText_password, "12345");
        tap(find, R.id.btn_next);
        assertTrue(alert().contains("输入的密码不能小于6位"));
        type(find, R.id.eText_password, "123456");
        tap(find, R.id.btn_next);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(find.isFinishing());
    }
}
