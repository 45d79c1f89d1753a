/*
 * Second and last step of registration: it takes the phone and code handed over by the previous
 * screen through intent extras, and adds a username and password typed here. The register button
 * checks the inputs, shows a loading view, and posts phone, code, username and password to
 * User/register. On success the response's info object is saved as the login, and step one, the
 * login screen and this screen are closed, where they are open. On an error response only the
 * loading view goes away, so the user can correct the input and try again.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class UserRegisterS2Activity extends IGMBasicActivity {
    /**
     * Filled from the "phone" and "code" intent extras in onLoader, before the register button has
     * a click listener, so the click handler always sees the values that were passed in.
     */
    private String phone, code;
    /**
     * The text is read on each click rather than stored, so the request carries whatever is typed
     * at that moment.
     */
    private EditText usernameInput, passwordInput, emailInput;

    @Override
    public int getLayout() {
        return R.layout.user_register_s2_layout;
    }

    @Override
    public void onLoader() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_login_bg), true);

        Button backButton = (Button) thisActivity.findViewById(R.id.bBack);
        TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.finish();
            }
        });
        titleView.setText("完成注册");

        phone = thisActivity.getIntent().getStringExtra("phone");
        code = thisActivity.getIntent().getStringExtra("code");

        usernameInput = (EditText) thisActivity.findViewById(R.id.eText_username);
        passwordInput = (EditText) thisActivity.findViewById(R.id.eText_password);
        emailInput = (EditText) thisActivity.findViewById(R.id.eText_email);

        Button nextButton = (Button) thisActivity.findViewById(R.id.btn_register);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order (phone, then username, then password) and the first failure
                // shows an alert and returns before any loading view or request. For example, a
                // 10-character phone stops here even when the username and password are valid.
                if (phone.length() != 11) {
                    ViewHelper.showAlert(thisActivity, 2, "请输入正确的11位手机号");
                    return;
                }

                // Counts the characters of the typed text, so "abc" passes and "ab" is rejected.
                if (usernameInput.getText().length() < 3) {
                    ViewHelper.showAlert(thisActivity, 2, "用户名不能低于3位字符");
                    return;
                }

                if (passwordInput.getText().length() < 6) {
                    ViewHelper.showAlert(thisActivity, 2, "密码不能低于6位字符");
                    return;
                }


                // Final so the callback can hide it; the callback hides it first, whether or not
                // the response is an error.
                final View loading =  ViewHelper.showLoading(thisActivity);


                Map<String, String> params = new ArrayMap<>();
                params.put("phone", phone);
                // The code is sent as it was received; it is not checked on this screen.
                params.put("code", code);
                params.put("username", usernameInput.getText().toString());
                params.put("password", passwordInput.getText().toString());



                YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
                        "User/register", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jsonObject) {
                        ViewHelper.hideLoading(thisActivity, loading);
                        // A true result means the response was handled as an error, so nothing is
                        // saved and this screen stays open.
                        if (YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                            return;
                        } else {
                            JSONObject info = jsonObject.optJSONObject("info");
                            // Whatever saveLoginInfo stores is taken from the info object alone;
                            // the typed fields are not saved separately.
                            YZMApplication.getInstance().saveLoginInfo(thisActivity, info);


                            // Closes step one and the login screen, where they are open, so
                            // pressing back after registering does not return to them.
                            if (UserRegisterS1Activity.instance != null) {
                                UserRegisterS1Activity.instance.finish();
                            }
                            if (UserLoginActivity.instance != null) {
                                UserLoginActivity.instance.finish();
                            }
                            // This screen is closed last, after the earlier screens.
                            thisActivity.finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        // Gesture back is turned off for this step; onRefresh and onLoadMore are empty because the
        // screen has no list.
        return false;
    }
}
