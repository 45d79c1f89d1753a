/*
 * First registration step, which confirms a phone number by SMS code. The code button checks for
 * an 11-character number and the app-wide cooldown, then requests User/getPhoneCode. On success it
 * sets the application's retryCount to 60, starts the application countdown and this screen's
 * button countdown. The next button checks both fields, confirms the code with User/checkCode
 * unless it was already confirmed, and opens UserRegisterS2Activity with the phone and code. The
 * cooldown lives in YZMApplication, so it continues after this screen closes, and startCountdown
 * reads it once a second for the button label.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class UserRegisterS1Activity extends IGMBasicActivity {

    /**
     * Points to the most recently loaded instance of this step, reachable by class name.
     */
    public static UserRegisterS1Activity instance;

    private EditText eText_phone ;
    private EditText eText_code ;
    private Button bCode ;
    /**
     * Set only after User/checkCode succeeds. It is never cleared here, so later taps of the next
     * button skip the check and pass on the current field values.
     */
    private boolean codeVerified ;

    @Override
    public int getLayout() {
        return R.layout.user_register_s1_layout;
    }

    @Override
    public void onLoader() {
        instance = this;

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_login_bg), true);

        Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        tVVideoTitle.setText("注册");

        eText_phone = (EditText) thisActivity.findViewById(R.id.eText_phone);
        eText_code = (EditText) thisActivity.findViewById(R.id.eText_code);
        bCode = (Button) thisActivity.findViewById(R.id.bCode);

        bCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the character count is checked, so any 11 characters pass.
                if (eText_phone.getText().length() != 11) {
                    ViewHelper.showAlert(thisActivity, 2, "请输入正确的11位手机号");
                    return;
                }

                // A non-zero count means the cooldown from an earlier send is still running. The
                // alert shows the seconds left, for example "请在42秒后重试发送验证码".
                if (YZMApplication.getInstance().retryCount != 0) {
                    ViewHelper.showAlert(thisActivity, 2, "请在" + YZMApplication.getInstance().retryCount + "秒后重试发送验证码");
                    return;
                }

                final View loadingView =  ViewHelper.showLoading(thisActivity);

                Map<String, String> params = new ArrayMap<>();
                params.put("phone", eText_phone.getText().toString());

                YZMApplication.getManager().request(thisActivity,
                        RequestHelper.getBaseUrl(thisActivity),
                        "User/getPhoneCode", params, null, null, new ApiCallbacks.RequestCallback() {
                            @Override
                            public void requestReturn(Context context, JSONObject data) {
                                ViewHelper.hideLoading(thisActivity, loadingView);
                                if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
                                    return;
                                }

                                // The count is set before both countdowns start, so the first
                                // label tick reads from 60 down.
                                YZMApplication.getInstance().retryCount = 60;
                                YZMApplication.getInstance().countDownRetry();
                                startCountdown();
                                // The server's own "msg" text is shown as the confirmation.
                                AppUtils.showAlert(thisActivity, 1, data.optString("msg"));
                            }
                        });
            }
        });

        Button btn_next = (Button) thisActivity.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (eText_phone.getText().length() != 11) {
                    ViewHelper.showAlert(thisActivity, 2, "请输入正确的11位手机号");
                    return;
                }

                if (eText_code.getText().length() == 0) {
                    ViewHelper.showAlert(thisActivity, 2, "请输入验证码");
                    return;
                }

                // A code that was already confirmed skips a second network check.
                if (codeVerified) {
                    Intent intent = new Intent();
                    intent.putExtra("phone", eText_phone.getText().toString());
                    intent.putExtra("code", eText_code.getText().toString());
                    intent.setClass(thisActivity, UserRegisterS2Activity.class);
                    thisActivity.startActivity(intent);
                } else {
                    final View loadingView =  ViewHelper.showLoading(thisActivity);

                    Map<String, String> params = new ArrayMap<>();
                    params.put("phone", eText_phone.getText().toString());
                    params.put("code", eText_code.getText().toString());

                    YZMApplication.getManager().request(thisActivity,
                            RequestHelper.getBaseUrl(thisActivity),
                            "User/checkCode", params, null, null, new ApiCallbacks.RequestCallback() {
                                @Override
                                public void requestReturn(Context context, JSONObject data) {
                                    ViewHelper.hideLoading(thisActivity, loadingView);
                                    if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
                                        return;
                                    }

                                    // The flag is set before the next step opens, so coming back
                                    // and tapping again goes straight through.
                                    codeVerified = true;
                                    Intent intent = new Intent();
                                    intent.putExtra("phone", eText_phone.getText().toString());
                                    intent.putExtra("code", eText_code.getText().toString());
                                    intent.setClass(thisActivity, UserRegisterS2Activity.class);
                                    thisActivity.startActivity(intent);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onRefresh(){

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        // Swipe-back is off for this step.
        return false;
    }

    /**
     * Refreshes the code button's label from the application's retryCount about once a second by
     * posting itself again. It stops, and restores the original label, on the first call that
     * finds the count at 0. It only reads the count; the decrement happens in the application's
     * countDownRetry.
     */
    public void startCountdown() {

        if (YZMApplication.getInstance().retryCount == 0) {
            bCode.setText("点击获取验证码");
            return;
        }

        // A Handler created with no arguments posts to the calling thread's looper, here the UI
        // thread that runs the click callback.
        Handler handler = new Handler();

        // Update the button once per second until the countdown ends
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The label shows the count as it is at each tick, then the next call decides
                // whether to continue.
                bCode.setText("" + YZMApplication.getInstance().retryCount + "秒后重试");
                startCountdown();
            }
        }, 1000);
    }
}
