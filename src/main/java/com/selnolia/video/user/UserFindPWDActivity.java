/*
 * Resets a password by phone number in two steps. The code button checks for an 11-character phone
 * number and an application-wide retryCount of 0, then requests "User/getPhoneCode". On success it
 * sets retryCount to 60, starts the application countdown and starts startCountdown, which
 * relabels the button each second. The next button checks the phone number, a non-empty code and a
 * password of at least 6 characters, then posts them to "User/changePWDByMobile". A success dialog
 * then finishes the screen through the static instance set in onLoader.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.os.Handler;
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
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class UserFindPWDActivity extends IGMBasicActivity{
	
	/**
	 * Reassigned in each onLoader; the success dialog's callback finishes whichever instance was
	 * registered last.
	 */
	public static UserFindPWDActivity instance;

	@Override
	public boolean isGestureBack() {
		return false;
	}

	@Override
	public int getLayout() {
		return R.layout.user_find_password_layout;
	}
	
	private EditText phoneEdit, codeEdit, passwordEdit;
	private Button codeButton;
	
	@Override
	public void onLoader() {
		instance = this;
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_login_bg), true);
		
		Button bBack = (Button)thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView)thisActivity.findViewById(R.id.tVVideoTitle);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	thisActivity.finish();
            }
        });
        tVVideoTitle.setText("找回密码");
        
        phoneEdit = (EditText)thisActivity.findViewById(R.id.eText_phone);
        codeEdit = (EditText)thisActivity.findViewById(R.id.eText_code);
        passwordEdit = (EditText)thisActivity.findViewById(R.id.eText_password);
        codeButton = (Button)thisActivity.findViewById(R.id.bCode);
        
        codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the character count is checked, not whether the characters are digits.
				if(phoneEdit.getText().length() != 11){
					ViewHelper.showAlert(thisActivity, 2, "请输入正确的11位手机号");
				}else if(YZMApplication.getInstance().retryCount != 0){
					ViewHelper.showAlert(thisActivity, 2, "请在" + YZMApplication.getInstance().retryCount + "秒后重试发送验证码");
				}else{
					// The loading view is hidden at the start of the reply callback, so it goes
					// away on both error and success replies.
					final View loadingView = ViewHelper.showLoading(thisActivity);
					Map<String, String> params = new ArrayMap<String, String>();
					params.put("phone", phoneEdit.getText().toString());
					YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/getPhoneCode", params, null, null, new ApiCallbacks.RequestCallback() {
						@Override
						public void requestReturn(Context context, JSONObject datas) {
							ViewHelper.hideLoading(thisActivity, loadingView);
							if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
								// retryCount is set to 60 before countDownRetry and startCountdown
								// run, so the application counter starts from 60 and
								// startCountdown's first check sees a non-zero value.
								YZMApplication.getInstance().retryCount = 60;
								YZMApplication.getInstance().countDownRetry();
								
								startCountdown();
								// The success alert shows the server's own "msg" text.
								AppUtils.showAlert(thisActivity, 1, datas.optString("msg"));
							}
						}
					});
				}
			}
		});
        
        Button nextButton = (Button)thisActivity.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(phoneEdit.getText().length() != 11){
					ViewHelper.showAlert(thisActivity, 2, "请输入正确的11位手机号");
				}else if(codeEdit.getText().length() == 0){
					ViewHelper.showAlert(thisActivity, 2, "请输入验证码");
				}else if(passwordEdit.getText().length() < 6){
					ViewHelper.showAlert(thisActivity, 2, "输入的密码不能小于6位");
				}else{
					final View loadingView = ViewHelper.showLoading(thisActivity);
					Map<String, String> params = new ArrayMap<String, String>();
					params.put("phone", phoneEdit.getText().toString());
					params.put("code", codeEdit.getText().toString());
					params.put("password", passwordEdit.getText().toString());
					YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/changePWDByMobile", params, null, null, new ApiCallbacks.RequestCallback() {
						@Override
						public void requestReturn(Context context, JSONObject datas) {
							ViewHelper.hideLoading(thisActivity, loadingView);
							if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
								// The dialog is tied to the static instance rather than
								// thisActivity, and its confirm button finishes that same
								// instance.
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
	
	// Updates the code button once a second until the retry countdown reaches zero
	public void startCountdown(){
    	// The label is checked only when this runs: at 0 it is restored immediately. Otherwise the
    	// update is posted 1000 ms ahead, shows whatever retryCount has dropped to by then (for
    	// example 59), and calls this method again; this repeats until retryCount reads 0.
    	if(YZMApplication.getInstance().retryCount == 0){
    		codeButton.setText("点击获取验证码");
    	}else{
    		// A Handler made with no arguments posts to the Looper of the thread that calls
    		// startCountdown.
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				codeButton.setText(YZMApplication.getInstance().retryCount + "秒后重试");
    				startCountdown();
    			}
    		}, 1000);
    	}
    }

}
