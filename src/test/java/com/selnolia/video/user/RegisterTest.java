/*
 * Tests two-step registration with a phone code. getCode and waitOutCountdown are static and
 * shared with the password-reset tests. getCode needs the phone already typed and leaves the 60 s
 * countdown running. waitOutCountdown idles past it and checks that the button is reset. The first
 * test runs the whole flow from the login screen and expects every screen to finish, the new user
 * to be logged in and the user centre to show seven rows. The second builds step two from its
 * intent alone, with step one's static instance cleared. The third checks each validation message
 * in order.
 */
package com.selnolia.video.user;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: register in two steps with a phone code, from the login screen. */
public class RegisterTest extends AccountBase {
    /** Gets a code for the phone typed in screen; the 60 s wait then starts. */
    static String getCode(android.app.Activity screen) throws Exception {
        // Taps the code button and waits for the sent alert. It then reads the phone back from the
        // screen's phone field and looks up the code for it, so the screen must have that field
        // with the phone typed.
        tap(screen, R.id.bCode);
        waitFor(() -> alert().contains("验证码已发送"));
        return smsCode(((android.widget.TextView) screen.findViewById(R.id.eText_phone)).getText().toString());
    }

    /** Lets the 60 s wait of the code button run out; the button asks for a code again. */
    static void waitOutCountdown(android.app.Activity screen) {
        // Idles 61 s, one more than the 60 s wait, so the countdown has surely ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("点击获取验证码", ((Button) screen.findViewById(R.id.bCode)).getText().toString());
    }

    @Test
    public void registerFromLoginLogsTheNewUserIn() throws Exception {
        final FrameMainActivity main = mainScreen();
        tapHeadRow(main);
        UserLoginActivity login = opened(main, UserLoginActivity.class);
        tap(login, R.id.bRegister);
        UserRegisterS1Activity step1 = opened(login, UserRegisterS1Activity.class);
        String phone = newPhone();
        type(step1, R.id.eText_phone, phone);
        String code = getCode(step1);
        // After one idle second the button reads 5 then a digit, for example 59, so the countdown
        // started and ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((Button) step1.findViewById(R.id.bCode)).getText().toString().matches("5\\d秒后重试"));
        type(step1, R.id.eText_code, code);
        tap(step1, R.id.btn_next);
        UserRegisterS2Activity step2 = opened(step1, UserRegisterS2Activity.class);

        // nanoTime gives a new user name on every run, so registration never hits an existing
        // name.
        final String name = "r" + System.nanoTime();
        type(step2, R.id.eText_username, name);
        type(step2, R.id.eText_password, "654321");
        tap(step2, R.id.btn_register);
        waitFor(step2::isFinishing);
        // Finishing step two also closes step one and the login screen.
        assertTrue(step1.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals(name, new LocalStorage(main).getString("username"));
        // Seven rows is the logged-in user centre, and its head row shows the new name.
        waitFor(() -> rows(main) == 7 && name.equals(text(row(main, 0), R.id.tVName)));
        // Step one is finished by now, but its countdown is still run out and checked.
        waitOutCountdown(step1);
    }

    @Test
    public void stepTwoRestoredInANewProcessRegisters() throws Exception {
        String phone = newPhone();
        // Does step one's server work directly: request a code for the phone, then check it.
        ok(call("User/getPhoneCode", "phone", phone));
        String code = smsCode(phone);
        ok(call("User/checkCode", "phone", phone, "code", code));
        // Android restores step two from its intent alone: the new process has no step one.
        UserRegisterS1Activity.instance = null;
        UserRegisterS2Activity step2 = Robolectric.buildActivity(UserRegisterS2Activity.class,
                new Intent().putExtra("phone", phone).putExtra("code", code)).setup().get();
        final String name = "r" + System.nanoTime();
        type(step2, R.id.eText_username, name);
        type(step2, R.id.eText_password, "654321");
        tap(step2, R.id.btn_register);
        waitFor(step2::isFinishing);
        assertEquals(name, new LocalStorage(step2).getString("username"));
    }

    @Test
    public void stepChecksPhoneWaitAndCodeThenNameAndPassword() throws Exception {
        UserRegisterS1Activity step1 = Robolectric.buildActivity(UserRegisterS1Activity.class).setup().get();
        // Ten digits, so both the code button and the next button refuse the number.
        type(step1, R.id.eText_phone, "1390000000");
        tap(step1, R.id.bCode);
        assertTrue(alert().contains("请输入正确的11位手机号"));
        tap(step1, R.id.btn_next);
        assertTrue(alert().contains("请输入正确的11位手机号"));
        String phone = newPhone();
        type(step1, R.id.eText_phone, phone);
        // A valid phone but no code: next asks for the code before any server call.
        tap(step1, R.id.btn_next);
        assertTrue(alert().contains("请输入验证码"));

        String code = getCode(step1);
        tap(step1, R.id.bCode);
        // Accepting 60 or 59 allows one second to pass between sending the code and this tap.
        assertTrue(alert(), alert().matches(".*请在(60|59)秒后重试发送验证码.*"));
        // Picks a code that always differs from the real one.
        type(step1, R.id.eText_code, code.equals("000000") ? "000001" : "000000");
        tap(step1, R.id.btn_next);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code starts no step two.
        assertNull(shadowOf(step1).getNextStartedActivity());
        // Runs the countdown out before step two is built separately below.
        waitOutCountdown(step1);

        Intent next = new Intent(step1, UserRegisterS2Activity.class).putExtra("phone", phone).putExtra("code", code);
        UserRegisterS2Activity step2 = Robolectric.buildActivity(UserRegisterS2Activity.class, next).setup().get();
        // A two-character name fails first, even with a valid password.
        type(step2, R.id.eText_username, "ab");
        type(step2, R.id.eText_password, "123456");
        tap(step2, R.id.btn_register);
        assertTrue(alert().contains("用户名不能低于3位字符"));
        type(step2, R.id.eText_username, "abc");
        // Five characters, one under the password minimum, with a valid name.
        type(step2, R.id.eText_password, "12345");
        tap(step2, R.id.btn_register);
        assertTrue(alert().contains("密码不能低于6位字符"));
    }
}
