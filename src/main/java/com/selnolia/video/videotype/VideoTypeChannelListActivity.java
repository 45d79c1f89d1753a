/*
 * Shows a pull-to-refresh list of the channels belonging to the video type id passed in the "vtid"
 * extra, fetched page by page from VideoType/getChannelByVtid. onRefresh replaces the shared
 * channels array with page 0, onLoadMore appends the next page, and ChannelAdapter reads that same
 * array for its row count and row contents. Tapping a row opens ChannelFrameMainActivity for that
 * channel's cid. Tapping a row's subscribe icon either toggles the subscription through
 * User/addSubscribeChannel or User/removeSubscribeChannel, or opens the login screen when the user
 * is not logged in. A broadcast receiver registered in onLoader and unregistered in onDestroy
 * reloads the list when login state changes.
 */
package com.selnolia.video.videotype;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.data.manager.DataManager;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTypeChannelListActivity extends IGMBasicActivity implements XListView.IXListViewListener {

	/**
	 * Zero-based page index sent as "page". onRefresh resets it, onLoadMore bumps it, and
	 * onLoadMore rolls it back when its request reports an error.
	 */
	private int page = 0;
	/**
	 * Shared list model read by the adapter, the row click handler and toggleSubscribe by index.
	 * It stays null until the first successful response, and getCount treats null as no rows.
	 */
	private JSONArray channels;
	private ChannelAdapter adapter;
	private XListView listView;
	private String vtid;
	
	
	@Override
	public int getLayout() {
		// Sets the status bar colour as a side effect before handing back the layout id.
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		return R.layout.videotype_channel_list_layout;
	}
	
	@Override
	public int getStatusBarColor() {
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public void onLoader() {
		
		Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
		TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
		bBack.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		tVVideoTitle.setText("相关频道");

		// The adapter is attached before onRefresh runs, so the first response's
		// notifyDataSetChanged reaches the list.
		adapter = new ChannelAdapter(thisActivity);
		listView = (XListView) thisActivity.findViewById(R.id.lVVideoTypeChannel);
		// Load-more stays off until onRefresh turns it on, so a load-more cannot fire before the
		// first page request.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is used as the index into channels. ArrayAdapter reports each row's id as
				// its own position, so id lines up with channels.
				String cid = channels.optJSONObject((int)id).optString("cid");
				Intent intent = new Intent();
				intent.putExtra("cid", cid);
				intent.setClass(thisActivity, ChannelFrameMainActivity.class);
				thisActivity.startActivity(intent);
			}
		});

		// vtid must be read before onRefresh, because the request builds its parameters from it.
		vtid = thisActivity.getIntent().getStringExtra("vtid");
		onRefresh();
		registerLoginReceiver();
	}

	// 刷新
	@Override
	public void onRefresh() {
		// A refresh re-enables load-more and restarts from the first page.
		listView.setPullLoadEnable(true);
		page = 0;

		Map<String, String> params = new ArrayMap<>();
		// String concatenation turns a null vtid into the text "null" rather than a null value.
		params.put("vtid", ""+vtid);
		params.put("page", ""+page);
		params.put("row", YZMApplication.getInstance().getPageSize());
		// Common parameters are added only for a logged-in user, so anonymous users can still load
		// the list.
		if(ViewHelper.isLoggedIn(thisActivity)) {
			params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		}

		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "VideoType/getChannelByVtid", params, null,null, new ApiCallbacks.RequestCallback(){
			@Override
			public void requestReturn(Context context, JSONObject json) {
				// On success the list is rebuilt as a new array, so earlier pages are dropped. On
				// error the old rows stay. The refresh and load-more indicators are stopped in
				// both cases.
				if(!YZMApplication.getInstance().handleErrorResponse(context, json)){
					channels = new JSONArray();
					JSONArray array = json.optJSONArray("list");
					for(int i = 0; i < array.length(); i++){
						channels.put(array.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// The page is incremented before the request. After a refresh page is 0, so the first
		// load-more asks for page 1. If that response is an error, page returns to 0, and the next
		// attempt asks for page 1 again.
		page++;
		Map<String, String> params = new ArrayMap<>();
		params.put("vtid", ""+vtid);
		params.put("page", ""+page);
		params.put("row", YZMApplication.getInstance().getPageSize());
		if(ViewHelper.isLoggedIn(thisActivity)) {
			params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		}
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "VideoType/getChannelByVtid", params, null,null, new ApiCallbacks.RequestCallback(){
			@Override
			public void requestReturn(Context context, JSONObject json) {
				listView.stopRefresh();
				listView.stopLoadMore();
				if(!YZMApplication.getInstance().handleErrorResponse(context, json)){
					// Covers a load-more that returns before any refresh has succeeded.
					if(channels == null){
						channels = new JSONArray();
					}
					JSONArray array = json.optJSONArray("list");
					for(int i = 0; i < array.length(); i++){
						channels.put(array.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				} else {
					page--;
				}
			}
		});
	}

	// 订阅、取消订阅
	public void toggleSubscribe(final int position) {
		// position is the adapter row, which is the same index in channels.
		final JSONObject selectedChannel = channels.optJSONObject(position);
		String cid = selectedChannel.optString("cid");
		
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("cid", cid);
		
		// Common parameters are always added here, because getView only calls this method after
		// its login check.
		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		
		DataManager dataManager = YZMApplication.getManager();

		// An isSubscribe value of 1 means the channel is already subscribed, so it is removed. Any
		// other value leads to an add.
		if (selectedChannel.optInt("isSubscribe") == 1) {
			dataManager.request(this, RequestHelper.getBaseUrl(this), "User/removeSubscribeChannel", params,
					null, null, new ApiCallbacks.RequestCallback() {

						@Override
						public void requestReturn(Context context, JSONObject json) {
							if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
								try {
									// The flag is written as the string "0". optInt in getView
									// still reads it as a number. The row changes only after the
									// server confirms the change.
									selectedChannel.put("isSubscribe", "0");
									channels.put(position, selectedChannel);
								} catch (JSONException e) {
								}
								adapter.notifyDataSetChanged();
							}
						}
					});
		} else {
			dataManager.request(this, RequestHelper.getBaseUrl(this), "User/addSubscribeChannel", params, null,
					null, new ApiCallbacks.RequestCallback() {

						@Override
						public void requestReturn(Context context, JSONObject json) {
							if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
								try {
									selectedChannel.put("isSubscribe", "1");
									channels.put(position, selectedChannel);
								} catch (JSONException e) {
								}
								adapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	
	@Override
	public boolean isGestureBack() {
		return true;
	}
	
	
	// 频道列表
	public class ChannelAdapter extends ArrayAdapter<Object> {
		public ChannelAdapter(Activity activity) {
			super(activity, 0);
		}

		@Override
		public int getCount() {
			// With no response yet the list shows zero rows.
			return channels == null ? 0 : channels.length();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) thisActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.general_subscribe_cell, null);
			MyCircleImageView iVChannel = (MyCircleImageView) view.findViewById(R.id.iVChannel);
			TextView tVVideoTitle = (TextView) view.findViewById(R.id.tVVideoTitle);
			TextView tVMsg1 = (TextView) view.findViewById(R.id.tVMsg1);
			TextView tVMsg2 = (TextView) view.findViewById(R.id.tVMsg2);
			ImageView iVSubscribe = (ImageView) view.findViewById(R.id.iVSubscribe);
			
			JSONObject data = channels.optJSONObject(position);
			ViewHelper.loadImage(data.optString("imgurl"), iVChannel, null, thisActivity);
			tVVideoTitle.setText(data.optString("title"));
			tVMsg1.setText("视频总数：" + data.optString("videonum") + "  总播放：" + data.optString("playnum"));
			tVMsg2.setText(data.optString("description"));
			// A subscribed channel shows the remove icon. Any other value shows the add icon.
			if (data.optInt("isSubscribe") == 1) {
				iVSubscribe.setImageResource(R.drawable.channel_subscribe_btn_remove);
			} else {
				iVSubscribe.setImageResource(R.drawable.channel_subscribe_btn_add);
			}
			
			iVSubscribe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ViewHelper.isLoggedIn(thisActivity)){
						toggleSubscribe(position);
					}else{
						Intent intent = new Intent();
						intent.setClass(thisActivity, UserLoginActivity.class);
						thisActivity.startActivity(intent);
					}
				}
			});
			
			return view;
		}
	}
	
	
	// 注册登录广播事件接收器
	private LoginStatusReceiver receiver;

	public void registerLoginReceiver() {
		receiver = new LoginStatusReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this action reach the receiver. Their "msg" extra picks what
		// happened.
		filter.addAction("com.selnolia.video");
		thisActivity.registerReceiver(receiver, filter);
	}
	public void unregisterLoginReceiver() {
		// Guards against unregistering when onLoader never ran and nothing was registered.
		if (receiver != null) {
			thisActivity.unregisterReceiver(receiver);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
	}
	class LoginStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All three recognised messages trigger the same full refresh from page 0. Any other
			// message is ignored.
			if (intent.getExtras().getString("msg").equals("loginOK")) {
				onRefresh();
			} else if (intent.getExtras().getString("msg").equals("loginOut")) {
				onRefresh();
			} else if (intent.getExtras().getString("msg").equals("userinfo")) {
				onRefresh();
			}
		}
	}
	
	
}
