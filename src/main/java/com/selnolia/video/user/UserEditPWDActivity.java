/*
 * Password change screen that checks the three fields locally, then posts the old and new
 * passwords to User/changePWD with the application's common parameters. A loading view covers the
 * request and is hidden when the reply arrives. On success, an alert is shown whose confirm button
 * closes the screen through the static instance.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.SweetAlert.SweetAlertDialog;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class UserEditPWDActivity extends IGMBasicActivity {

    /**
     * Set in onLoader and used by the success dialog to show the alert and finish; it refers to
     * the screen loaded most recently.
     */
    public static UserEditPWDActivity instance;

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText rePwdEdit;

    @Override
    public int getLayout() {
        return R.layout.user_edit_pwd_layout;
    }

    @Override
    public void onLoader() {

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        instance = this;

        oldPwdEdit = (EditText) thisActivity.findViewById(R.id.eTOldPWD);
        newPwdEdit = (EditText) thisActivity.findViewById(R.id.eTNewPWD);
        rePwdEdit = (EditText) thisActivity.findViewById(R.id.eTRePWD);

        Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaves without sending anything, so typed passwords are discarded.
                thisActivity.finish();


            }
        });

        tVVideoTitle.setText("修改密码");

        Button bSave = (Button) thisActivity.findViewById(R.id.bSave);

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The checks run in order and only the first failing one shows its alert: the
                    // old password must be non-empty, the new one at least 6 characters (5 fails),
                    // and the repeat must equal the new one exactly as strings.
                    if(oldPwdEdit.getText().length()==0){
                        ViewHelper.showAlert(thisActivity, 2, "原密码不能为空");
                    }else if(newPwdEdit.getText().length()<6){
                        ViewHelper.showAlert(thisActivity, 2, "新密码不能低于6位");
                    }else if(!rePwdEdit.getText().toString().equals(newPwdEdit.getText().toString())){
                        ViewHelper.showAlert(thisActivity, 2, "两次输入密码不相同");
                    }else{


                        // Kept final so the callback can hide this same loading view.
                        final View loading = ViewHelper.showLoading(thisActivity);

                        Map<String,String> maps = new ArrayMap<>();
                        // Both passwords are sent exactly as typed, with no trimming.
                        maps.put("password", oldPwdEdit.getText().toString());
                        maps.put("newpassword", newPwdEdit.getText().toString());

                        Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, maps);

                        YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/changePWD", params, null, null, new ApiCallbacks.RequestCallback() {
                            @Override
                            public void requestReturn(Context context, JSONObject json) {
                                // Hidden before the error check, so the loading view goes away for
                                // both success and error replies.
                                ViewHelper.hideLoading(thisActivity, loading);
                                if(!YZMApplication.getInstance().handleErrorResponse(context, json)){

                                    // Confirming the success dialog finishes the screen; on an
                                    // error reply the screen stays open for another try.
                                    ViewHelper.showAlertWithListener(instance, 1, "修改密码成功", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog dialog) {
                                            instance.finish();
                                        }
                                    });
                                }
                            }
                        });
                    }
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
        return false;
    }
}
