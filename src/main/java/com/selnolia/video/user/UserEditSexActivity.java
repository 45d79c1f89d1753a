/*
 * Lets the user pick one of three sex labels in a spinner and saves the choice to "User/setSex"
 * when the screen is left by the on-screen back button or the back key. The nested listener keeps
 * the field sex as the code string "0", "1" or "2". Both exit paths read that field, add the
 * application's common parameters and send it. When handleErrorResponse returns false, they write
 * the value into the shared extras, refresh the edit screen if one is registered, broadcast a
 * "userinfo" message and finish. On any other reply the screen stays open. onLoader builds the
 * spinner and preselects it from the cached extras.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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

public class UserEditSexActivity extends IGMBasicActivity {
	
	/**
	 * Turns a spinner position into the code sent to the server: position 1 gives "1", position 2
	 * gives "2", and every other position, including 0, gives "0".
	 */
	class SexSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	if(pos == 1){
	    		sex = "1";
	    	}else if(pos == 2){
	    		sex = "2";
	    	}else{
	    		sex = "0";
	    	}
	    }

	    /**
	     * When nothing is selected, sex keeps whatever code it held before.
	     */
	    public void onNothingSelected(AdapterView<?> parent) {

	    }
	}
	
	/**
	 * Labels are listed in spinner order, and each index is also the code stored in sex, so
	 * reordering this array changes what is sent.
	 */
	private static  final String[] sexs={"保密", "男", "女" };
	private ArrayAdapter<String> adapter;
	
	/**
	 * Starts at "0", so leaving before the listener has fired sends "0".
	 */
	private String sex = "0";

	@Override
	public boolean isGestureBack() {
		return false;
	}

	@Override
	public int getLayout() {
		return R.layout.user_edit_sex_layout;
	}

	@Override
	public void onLoader() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		Spinner spinner = (Spinner)thisActivity.findViewById(R.id.spinner);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SexSelectedListener());
        
        Button bBack = (Button)thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView)thisActivity.findViewById(R.id.tVVideoTitle);
        // Leaving the screen saves the selected sex first
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Map<String, String> params = new ArrayMap<String, String>();
        		// Copied into a final local so the reply caches exactly the value that was sent,
        		// even if the selection changes while the request is in flight.
        		final String sent = sex;
        		params.put("sex", "" + sent);
        		// The map returned by addCommonParams replaces the local one, and that returned
        		// map is what gets sent.
        		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        		YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setSex", params, null, null, new ApiCallbacks.RequestCallback() {	
        			@Override
        			public void requestReturn(Context context, JSONObject datas) {
        				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
        					JSONObject extras = YZMApplication.getInstance().getExtras();
        					try {
								// Any JSONException from put is ignored, and the extras are stored
								// back unchanged apart from this key.
								extras.put("sex", sent);
							} catch (JSONException e) {
							}
        					YZMApplication.getInstance().setExtras(extras);
        					// The edit screen is reached through its static instance and is
        					// refreshed only while that reference is set.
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
        });
        
        tVVideoTitle.setText("编辑性别");
        
        JSONObject extras = YZMApplication.getInstance().getExtras();
        if(extras != null){
        	// optInt returns 0 when "sex" is missing or not numeric, which selects the first
        	// label. A cached string "2" is parsed to 2 and selects the third label.
        	spinner.setSelection(extras.optInt("sex"));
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
		// The repeat-count check means holding the key down sends one request, not one per
		// auto-repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Map<String, String> params = new ArrayMap<String, String>();
    		final String sent = sex;
    		params.put("sex", "" + sent);
    		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
    		YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setSex", params, null, null, new ApiCallbacks.RequestCallback() {	
    			@Override
    			public void requestReturn(Context context, JSONObject datas) {
    				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
    					JSONObject extras = YZMApplication.getInstance().getExtras();
    					try {
							extras.put("sex", sent);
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
			// Consuming the key stops the base class from closing the screen; the screen closes
			// only in the reply callback, after a reply that handleErrorResponse does not flag.
			result = true;
		} else {
			// Every other key gets the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
