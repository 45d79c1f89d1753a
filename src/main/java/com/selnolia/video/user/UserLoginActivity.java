/*
 * Login screen: checks that both fields are filled, posts the username and password to User/Login,
 * and on success saves the returned "info" object through the application object and closes.
 * onLoader publishes the instance in a static field, binds the views and wires the buttons. The
 * login button runs onRefresh, the register button opens UserRegisterS1Activity, and the
 * find-password text opens UserFindPWDActivity. onRefresh reads fields that are bound in onLoader,
 * so it must not run before onLoader.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.content.Intent;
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

public class UserLoginActivity extends IGMBasicActivity {

    /**
     * Points to the most recently loaded login screen, so other code can reach it by class name.
     */
    public static UserLoginActivity instance;

    private EditText eTUsername ;
    private EditText eTPassword ;
    private Button bLogin ;
    private Button bRegister ;

    @Override
    public int getLayout() {
        return R.layout.user_login_layout;
    }

    @Override
    public void onLoader() {
        instance = this;

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_login_bg), true);

        Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
        TextView tVFindPassword = (TextView) thisActivity.findViewById(R.id.tVFindPassword);

        eTUsername = (EditText) thisActivity.findViewById(R.id.eTUsername);
        eTPassword = (EditText) thisActivity.findViewById(R.id.eTPassword);
        bLogin = (Button) thisActivity.findViewById(R.id.bLogin);
        bRegister = (Button) thisActivity.findViewById(R.id.bRegister);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        tVVideoTitle.setText("登录");

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onRefresh serves as the login action, so the button and any refresh trigger
                // submit the same way.
                onRefresh();
            }
        });

        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(thisActivity, UserRegisterS1Activity.class);
                thisActivity.startActivity(intent);
            }
        });

        tVFindPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(thisActivity, UserFindPWDActivity.class);
                thisActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void onRefresh(){

        // Only emptiness is checked, so a value of spaces is still sent.
        if (eTUsername.getText().length() == 0) {
            ViewHelper.showAlert(thisActivity, 2, "请输入用户名");
            return;
        }

        if (eTPassword.getText().length() == 0) {
            ViewHelper.showAlert(thisActivity, 2, "请输入密码");
            return;
        }

        // The overlay is removed first thing in the callback, whether the request succeeds or
        // fails.
        final View loadingView =  ViewHelper.showLoading(thisActivity);

        // Only the two form fields are sent.
        Map<String, String > params = new ArrayMap<>();
        params.put("username", eTUsername.getText().toString());
        params.put("password", eTPassword.getText().toString());

        YZMApplication.getManager().request(this,
                RequestHelper.getBaseUrl(this),
                "User/Login", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject data) {
                        ViewHelper.hideLoading(thisActivity, loadingView);
                        // On a handled error the screen stays open with its input intact so the
                        // user can retry.
                        if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
                            return;
                        }
                        // The saved login info is the response's "info" object. Closing the screen
                        // afterwards returns the user to where login was opened from.
                        YZMApplication.getInstance().saveLoginInfo(thisActivity, data.optJSONObject("info"));
                        thisActivity.finish();
                    }
                });
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return true;
    }
}
