/*
 * Search results screen for the keyword passed as the intent extra "title". onLoader sets up the
 * list and calls onRefresh, which requests page 0 of "Search/getVideoList" and replaces the whole
 * result list. Pulling to load more requests the next page and appends it. Each request sends the
 * keyword, the page number and the application's page size. Tapping a result opens
 * VideoInfoActivity with that video's "vid".
 */
package com.selnolia.video.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchListActivity extends IGMBasicActivity implements XListView.IXListViewListener {
	/**
	 * Null until the first successful reply; the adapter counts it as empty until then.
	 */
	private JSONArray videoList;
	private ResultAdapter resultAdapter;
	private XListView listView;
	private String keyword;
	/**
	 * Zero-based index of the last page requested; onRefresh resets it to 0.
	 */
	private int page = 0;
	
	@Override
	public int getLayout() {
		return R.layout.search_list_layout;
	}
	
	@Override
	public int getStatusBarColor() {
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public boolean isGestureBack() {
		return true;
	}

	@Override
	public void onRefresh() {
		// Load-more is switched on here because onLoader starts with it off.
		listView.setPullLoadEnable(true);
		page = 0;
		Map<String, String> params = new ArrayMap<>();
		// The "" + prefix turns a null keyword into the text "null" instead of a null value.
		params.put("title", "" + keyword);
		params.put("page", "" + page);
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "Search/getVideoList", params, null, null, new ApiCallbacks.RequestCallback() {
			@Override
			public void requestReturn(Context context, JSONObject response) {
				if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
					// A fresh array replaces the old results so a refresh never appends to them.
					// Both the refresh and load-more indicators are stopped afterwards, whether or
					// not the reply was an error.
					videoList = new JSONArray();
					JSONArray array = response.optJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						videoList.put(array.optJSONObject(i));
					}
					resultAdapter.notifyDataSetChanged();
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// page advances before the request and steps back if the request fails.
		++page;
		
		Map<String, String> params = new ArrayMap<>();
		params.put("title", "" + keyword);
		params.put("page", "" + page);
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "Search/getVideoList", params, null, null, new ApiCallbacks.RequestCallback() {
			@Override
			public void requestReturn(Context context, JSONObject response) {
				listView.stopRefresh();
				listView.stopLoadMore();
				if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
					JSONArray array;
					// videoList is still null if no refresh has succeeded yet, and then the loaded
					// page starts a new list.
					if (videoList == null) {
						videoList = new JSONArray();
					}
					array = response.optJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						videoList.put(array.optJSONObject(i));
					}
					resultAdapter.notifyDataSetChanged();
				} else {
					// For example, after page 1 a failed load requests page 2 and steps back to 1,
					// so the next pull asks for page 2 again.
					page--;
				}
			}
		});	
	}

	@Override
	public void onLoader() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		Button button = (Button) thisActivity.findViewById(R.id.bBack);
		TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		titleView.setText("搜索结果");
		
		keyword = thisActivity.getIntent().getStringExtra("title");
		resultAdapter = new ResultAdapter(thisActivity);
		listView = (XListView) thisActivity.findViewById(R.id.listView);
		// Load-more stays off until onRefresh turns it on, so no later page is requested before
		// the first one.
		listView.setPullLoadEnable(false);
		listView.setAdapter(resultAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				int index = (int) id;
				String vid = videoList.optJSONObject(index).optString("vid");
				Intent intent = new Intent();
				intent.putExtra("vid", vid);
				intent.setClass(thisActivity, VideoInfoActivity.class);
				thisActivity.startActivity(intent);
			}
		});
		// The first page is fetched as soon as the screen is set up.
		onRefresh();
	}
	
	public class ResultAdapter extends ArrayAdapter<Object>{
		public ResultAdapter(Activity context) {
			super(context, 0);
		}
		
		@Override
		public int getCount() {
			return videoList == null ? 0 : videoList.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cellView = inflater.inflate(R.layout.general_video_cell, null);
			
			ImageView iconView = (ImageView) cellView.findViewById(R.id.iVVideo);
			TextView timeView = (TextView) cellView.findViewById(R.id.tVTime);
			TextView titleView = (TextView) cellView.findViewById(R.id.tVVideoTitle);
			TextView videoChannel = (TextView) cellView.findViewById(R.id.tVChannel);
			TextView numberView = (TextView) cellView.findViewById(R.id.tVPlaynum);
			
			JSONObject video = videoList.optJSONObject(position);
			ViewHelper.loadImage(video.optString("imgurl"), iconView, null, thisActivity);
			// videotime is read as an int, 0 when missing, and formatted by
			// AppUtils.formatDuration.
			timeView.setText(AppUtils.formatDuration(video.optInt("videotime")));
			titleView.setText(video.optString("title"));
			videoChannel.setText(video.optString("ctitle"));
			// Play and comment counts are joined with fixed labels; a missing field shows as an
			// empty string before its label.
			numberView.setText(video.optString("playnum") + "播放 · " + video.optString("commentnum") + "评论");
			
			return cellView;
		}
	}
}
