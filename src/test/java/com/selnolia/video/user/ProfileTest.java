/*
 * Tests the profile screen and its edit screens for sex, signature, area and password. Each edit
 * test registers a new user, logs in, opens the profile and edits one field. It checks the result
 * on the profile, and for sex and area also on a newly opened profile once the app's cached user
 * info is replaced. Spinner selections go through select, which idles the main looper so the
 * dependent spinners and listeners catch up. The area tests feed a custom area list to check that
 * saving uses ids rather than names.
 */
package com.selnolia.video.user;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31-35: view the profile; edit sex, signature, area and password. */
public class ProfileTest extends AccountBase {
    /**
     * Idling 100 ms after setSelection lets the posted item-selected callback run, so the city and
     * district spinners are refilled before they are read.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Sends only a key-down back event; the edit screens are expected to save and finish on it.
     */
    private static void pressBack(android.app.Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void profileFromHeadRowShowsTheUsersDetails() throws Exception {
        UserEditActivity profile = openProfile(mainScreenAs("test", "123456"));
        assertEquals("个人信息", text(profile, R.id.tVVideoTitle));
        final android.view.View head = profile.getWindow().getDecorView();
        // The head image loads asynchronously, so the test waits for its URL before reading the
        // text fields.
        waitFor(() -> image(head, R.id.iVHeadFace).contains("/img/head.png"));
        assertEquals("test", text(profile, R.id.tVUsername));
        assertEquals("男", text(profile, R.id.tVSex));
        assertEquals("test@example.com", text(profile, R.id.tVEmail));
        assertEquals("广东省 天河区", text(profile, R.id.tVAddress));
        assertEquals("爱看视频", text(profile, R.id.tVSgin));
    }

    @Test
    public void editSexShowsOnTheProfileAndOnTheServer() throws Exception {
        String[] user = newUser();
        final FrameMainActivity main = mainScreenAs(user[0], "123456");
        UserEditActivity profile = openProfile(main);
        // A new user starts with sex shown as secret.
        assertEquals("保密", text(profile, R.id.tVSex));
        tap(profile, R.id.rLSex);
        UserEditSexActivity sex = opened(profile, UserEditSexActivity.class);
        select((Spinner) sex.findViewById(R.id.spinner), 2);
        // Keeps a reference to the cached info object; the later comparison is by identity, so it
        // waits for a new object, not changed contents.
        final JSONObject before = cachedInfo();
        pressBack(sex);
        waitFor(sex::isFinishing);
        assertEquals("女", text(profile, R.id.tVSex));
        // The user centre reloads User/getUserInfo on "userinfo"; a profile opened then shows what the server keeps.
        profile.finish();
        // Waits until the user info reload replaces the cached object.
        waitFor(() -> cachedInfo() != before);
        assertEquals("女", text(openProfile(main), R.id.tVSex));
    }

    @Test
    public void editSignatureShowsOnProfileAndUserCentreAndEmptyOneIsNotSaved() throws Exception {
        String[] user = newUser();
        final FrameMainActivity main = mainScreenAs(user[0], "123456");
        UserEditActivity profile = openProfile(main);
        tap(profile, R.id.rLSgin);
        UserEditSginActivity sign = opened(profile, UserEditSginActivity.class);
        type(sign, R.id.eTSgin, "我的签名");
        // The back button saves a non-empty signature; the profile and the user centre's head row
        // both show it.
        tap(sign, R.id.bBack);
        waitFor(sign::isFinishing);
        assertEquals("我的签名", text(profile, R.id.tVSgin));
        waitFor(() -> "我的签名".equals(text(row(main, 0), R.id.tVSgin)));

        tap(profile, R.id.rLSgin);
        sign = opened(profile, UserEditSginActivity.class);
        assertEquals("我的签名", text(sign, R.id.eTSgin));
        // An empty signature still closes the screen at once but must not be saved.
        type(sign, R.id.eTSgin, "");
        tap(sign, R.id.bBack);
        assertTrue(sign.isFinishing());
        // Idles one second so any save would have landed before checking that both places still
        // show the old signature.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("我的签名", text(profile, R.id.tVSgin));
        assertEquals("我的签名", text(row(main, 0), R.id.tVSgin));
    }

    @Test
    public void editAreaFromTheThreeSpinners() throws Exception {
        String[] user = newUser();
        final FrameMainActivity main = mainScreenAs(user[0], "123456");
        UserEditActivity profile = openProfile(main);
        tap(profile, R.id.rLAddress);
        UserEditAddressActivity area = opened(profile, UserEditAddressActivity.class);
        final Spinner province = (Spinner) area.findViewById(R.id.sProvince);
        final Spinner city = (Spinner) area.findViewById(R.id.sCity);
        final Spinner district = (Spinner) area.findViewById(R.id.sArea);
        // The stub server's area list has two provinces; waiting for that count means the list has
        // loaded.
        waitFor(() -> province.getAdapter() != null && province.getAdapter().getCount() == 2);
        // Picking province 1 refills the city and district spinners with their first entries.
        select(province, 1);
        assertEquals("杭州市", city.getSelectedItem());
        assertEquals("西湖区", district.getSelectedItem());
        // Back to province 0, then its second city, gives that city's first district.
        select(province, 0);
        select(city, 1);
        assertEquals("深圳市", city.getSelectedItem());
        assertEquals("南山区", district.getSelectedItem());
        final JSONObject before = cachedInfo();
        tap(area, R.id.bBack);
        waitFor(area::isFinishing);
        // The profile shows the province and the district, with no city.
        assertEquals("广东省 南山区", text(profile, R.id.tVAddress));
        profile.finish();
        waitFor(() -> cachedInfo() != before);
        assertEquals("广东省 南山区", text(openProfile(main), R.id.tVAddress));
    }

    @Test
    public void editAreaShowsTheStoredOneAndSavesTheIdsOfThePickedNames() throws Exception {
        String[] user = newUser();
        logIn(user[0], "123456");
        // Stores the area ids 2, 12 and 121 on the server before the profile opens, so the area
        // screen has to preselect them.
        ok(call("User/setArea", "provinceid", "2", "cityid", "12", "areaid", "121"));
        UserEditActivity profile = openProfile(mainScreenAs(user[0], "123456"));
        // Provinces listed among their cities; 北京市 names a province and its city, 朝阳区 two areas.
        answerNext("Utils/getAreas", "{\"err\":0,\"list\":[" + String.join(",", area(11, 1, "北京市"), area(111, 11, "朝阳区"),
                area(1, 0, "北京市"), area(2, 0, "吉林省"), area(21, 2, "吉林市"), area(12, 2, "长春市"),
                area(211, 12, "南关区"), area(121, 12, "朝阳区")) + "]}", 0);
        // The answer queued above replaces the next area list, so this screen gets the eight
        // crafted entries.
        tap(profile, R.id.rLAddress);
        UserEditAddressActivity screen = opened(profile, UserEditAddressActivity.class);
        final Spinner province = (Spinner) screen.findViewById(R.id.sProvince);
        waitFor(() -> province.getAdapter() != null);
        // Extra idle lets the cascade of preselections reach the district spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Ids 2, 12 and 121 give Jilin province, Changchun and Chaoyang. Neither Changchun nor
        // this Chaoyang comes first under its parent, so the selection must follow ids, not
        // spinner order.
        assertEquals("吉林省", province.getSelectedItem());
        assertEquals("长春市", ((Spinner) screen.findViewById(R.id.sCity)).getSelectedItem());
        assertEquals("朝阳区", ((Spinner) screen.findViewById(R.id.sArea)).getSelectedItem());
        // Province 0 is id 1, the first listed parent-0 entry, whose only city is id 11 and only
        // district id 111.
        select(province, 0);
        assertEquals("北京市", ((Spinner) screen.findViewById(R.id.sCity)).getSelectedItem());
        assertEquals("朝阳区", ((Spinner) screen.findViewById(R.id.sArea)).getSelectedItem());
        pressBack(screen);
        waitFor(screen::isFinishing);
        JSONObject saved = ok(call("User/getUserInfo")).getJSONObject("info");
        // The saved ids are 1 11 111, not 11 or 121. This shows the saved values come from the
        // picked entries, though the name Beijing also fits id 11 and the name Chaoyang also fits
        // id 121.
        assertEquals("1 11 111", saved.optInt("provinceid") + " " + saved.optInt("cityid") + " " + saved.optInt("areaid"));
    }

    /**
     * Builds one area entry as JSON text; the name is inserted without escaping, so it must not
     * contain quotes.
     */
    private static String area(int id, int parent, String name) {
        return "{\"id\":" + id + ",\"parent_id\":" + parent + ",\"area_name\":\"" + name + "\"}";
    }

    @Test
    public void changePasswordChecksOldNewAndRepeat() throws Exception {
        String[] user = newUser();
        UserEditActivity profile = openProfile(mainScreenAs(user[0], "123456"));
        tap(profile, R.id.rLPWD);
        UserEditPWDActivity pwd = opened(profile, UserEditPWDActivity.class);
        // With all fields empty, the old password is checked first.
        tap(pwd, R.id.bSave);
        assertTrue(alert().contains("原密码不能为空"));
        type(pwd, R.id.eTOldPWD, "123456");
        // Five characters, one under the minimum for the new password.
        type(pwd, R.id.eTNewPWD, "12345");
        tap(pwd, R.id.bSave);
        assertTrue(alert().contains("新密码不能低于6位"));
        type(pwd, R.id.eTNewPWD, "abcdef");
        // The repeat differs only in its last character, so only the match check fails.
        type(pwd, R.id.eTRePWD, "abcdeg");
        tap(pwd, R.id.bSave);
        assertTrue(alert().contains("两次输入密码不相同"));
        type(pwd, R.id.eTRePWD, "abcdef");
        tap(pwd, R.id.bSave);
        waitFor(() -> alert().contains("修改密码成功"));
        tapAlert("确定");
        assertTrue(pwd.isFinishing());
        // Logging in with the new password succeeds and stores the user name again.
        logIn(user[0], "abcdef");
        assertEquals(user[0], new LocalStorage(pwd).getString("username"));
    }

    /**
     * The application's extras hold the cached user info that the profile is read from.
     */
    private static JSONObject cachedInfo() {
        return com.selnolia.video.YZMApplication.getInstance().getExtras();
    }
}
