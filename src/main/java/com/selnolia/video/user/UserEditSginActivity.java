/*
 * Edits the user's signature text. Leaving through the back button or the back key either closes
 * the screen at once or saves the text to "User/setSgin" under the key "sgin". The field signEdit
 * is found in onLoader and read by both exit paths, so onLoader must run first. When
 * handleErrorResponse returns false, the reply callback caches the text in the shared extras,
 * refreshes the edit screen if registered, broadcasts a "userinfo" message and finishes. On any
 * other reply the screen stays open with the text intact, and leaving again retries the save.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditSginActivity extends IGMBasicActivity {
	
	/**
	 * Holds the signature field across onLoader, the click handler and onKeyDown.
	 */
	private EditText signEdit;
	
	@Override
	public boolean isGestureBack() {
		return false;
	}

	@Override
	public int getLayout() {
		return R.layout.user_edit_sgin_layout;
	}

	@Override
	public void onLoader() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		signEdit = (EditText)thisActivity.findViewById(R.id.eTSgin);
        Button bBack = (Button)thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView)thisActivity.findViewById(R.id.tVVideoTitle);
        // An empty signature just closes the screen, otherwise it is saved first
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Only the character count is checked, so a field holding just spaces counts as
            	// non-empty and is sent.
            	if(signEdit.getText().length() == 0){
            		thisActivity.finish();
            	}else{
	            	Map<String, String> params = new ArrayMap<String, String>();
	        		// Concatenating with "" takes a String copy of the field's current text.
	        		final String sgin = "" + signEdit.getText();
	        		params.put("sgin", sgin);
	        		// The map returned by addCommonParams replaces the local one and is what the
	        		// request carries.
	        		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
	        		YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setSgin", params, null, null, new ApiCallbacks.RequestCallback() {	
	        			@Override
	        			public void requestReturn(Context context, JSONObject datas) {
	        				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
	        					JSONObject extras = YZMApplication.getInstance().getExtras();
	        					try {
									// The text sent is cached, not what the field holds by the
									// time the reply arrives.
									extras.put("sgin", sgin);
								} catch (JSONException e) {
								}
	        					YZMApplication.getInstance().setExtras(extras);
	        					// The edit screen is refreshed through its static instance only
	        					// while that reference is set.
	        					if(UserEditActivity.instance != null){
	        						UserEditActivity.instance.onRefresh();
	        					}
	        					Intent intent = new Intent();
	        					// Receivers of this action can tell from the "userinfo" extra that
	        					// profile data changed.
	        					intent.setAction("com.selnolia.video");
	        					intent.putExtra("msg", "userinfo");
	        					thisActivity.sendBroadcast(intent);
	        					thisActivity.finish();
	        				}
	        			}
	        		});
            	}
            }
        });
        
        tVVideoTitle.setText("编辑签名");
        
        JSONObject extras = YZMApplication.getInstance().getExtras();
        if(extras != null){
        	// optString returns an empty string when "sgin" is not cached, so the field starts
        	// empty, and leaving without typing just closes the screen.
        	signEdit.setText(extras.optString("sgin"));
        }
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first press of the back key is handled; auto-repeats while the key is held fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(signEdit.getText().length() == 0){
        		thisActivity.finish();
        	}else{
            	Map<String, String> params = new ArrayMap<String, String>();
        		final String sgin = "" + signEdit.getText();
        		params.put("sgin", sgin);
        		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        		YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setSgin", params, null, null, new ApiCallbacks.RequestCallback() {	
        			@Override
        			public void requestReturn(Context context, JSONObject datas) {
        				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
        					JSONObject extras = YZMApplication.getInstance().getExtras();
        					try {
								extras.put("sgin", sgin);
							} catch (JSONException e) {
							}
        					YZMApplication.getInstance().setExtras(extras);
        					if(UserEditActivity.instance != null){
        						UserEditActivity.instance.onRefresh();
        					}
        					Intent intent = new Intent();
        					intent.setAction("com.selnolia.video");
        					intent.putExtra("msg", "userinfo");
        					thisActivity.sendBroadcast(intent);
        					thisActivity.finish();
        				}
        			}
        		});
        	}
			// The key is consumed on both branches, so the screen closes either by the direct
			// finish or by the reply callback, never by the base class.
			result = true;
		} else {
			// Every other key gets the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
