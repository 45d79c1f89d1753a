/*
 * Shows the user's favorite videos as a paged list fetched from "User/getVideoFavorite" and opens
 * VideoInfoActivity for a tapped row. All pages accumulate in the JSONArray videos, which the
 * adapter reads directly. onRefresh resets page to 0 and replaces the array. onLoadMore increments
 * page, appends to the array and steps page back on an error reply. The list view calls both
 * through IXListViewListener. Each reply stops the list's refresh and load-more indicators and
 * calls notifyDataSetChanged whenever the data changed.
 */
package com.selnolia.video.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFavoriteActivity extends IGMBasicActivity implements XListView.IXListViewListener{

	/**
	 * Holds no items of its own, since the super constructor is given no list; row count and row
	 * content both come from the activity's videos array.
	 */
	public class FavoriteAdapter extends ArrayAdapter<Object>{
		
		public FavoriteAdapter(Activity activity) {
			super(activity, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.general_video_cell, null);
			ImageView iVVideo = (ImageView)view.findViewById(R.id.iVVideo);
			TextView tVTime = (TextView)view.findViewById(R.id.tVTime);
			TextView tVVideoTitle = (TextView)view.findViewById(R.id.tVVideoTitle);
			TextView tVChannel = (TextView)view.findViewById(R.id.tVChannel);
			TextView tVPlaynum = (TextView)view.findViewById(R.id.tVPlaynum);
			
			// The position indexes straight into videos, which getCount keeps within range.
			JSONObject video = videos.optJSONObject(position);
			
			ViewHelper.loadImage(video.optString("imgurl"), iVVideo, null, thisActivity);
			// The "videotime" integer is passed to AppUtils.formatDuration for display.
			tVTime.setText(AppUtils.formatDuration(video.optInt("videotime")));
			tVVideoTitle.setText(video.optString("title"));
			tVChannel.setText(video.optString("ctitle"));
			// Play and comment counts are joined into one line, for example playnum 12 and
			// commentnum 3 give "12播放 · 3评论".
			tVPlaynum.setText(video.optString("playnum") + "播放 · " + video.optString("commentnum") + "评论");
			
			return view;
		}
		
		@Override
		public int getCount() {
			// Before the first reply videos is null, so the list shows zero rows.
			return videos == null ? 0 : videos.length();
		}
	}
	
	private XListView listView;
	private FavoriteAdapter adapter;
	
	private JSONArray videos;
	/**
	 * Zero-based index of the last page requested: 0 after a refresh, raised by each load-more.
	 */
	private int page = 0;
	
	@Override
	public int getLayout() {
		return R.layout.user_favorite_layout;
	}
	
	@Override
	public void onLoader() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		
		Button bBack = (Button)thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView)thisActivity.findViewById(R.id.tVVideoTitle);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	thisActivity.finish();
            }
        });
        tVVideoTitle.setText("收藏夹");
        
        adapter = new FavoriteAdapter(thisActivity);
        listView = (XListView)thisActivity.findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView,	View view, int pos, long id) {
				// Uses id rather than pos: if the list has header views, pos counts them, while
				// the id from ArrayAdapter.getItemId is the row's data position and therefore its
				// index in videos.
				String vid = videos.optJSONObject((int)id).optString("vid");
				Intent intent = new Intent();
				intent.putExtra("vid", vid);
				intent.setClass(thisActivity, VideoInfoActivity.class);
				thisActivity.startActivity(intent);
			}
		});
        // Loads the first page as soon as the views are wired up.
        onRefresh();
	}

	@Override
	public void onRefresh() {
		// Load-more is re-enabled on every refresh.
		listView.setPullLoadEnable(true);
		page = 0;
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("page", "" + page);
		// The rows per page come from the application's page size, the same value onLoadMore
		// sends.
		params.put("row", YZMApplication.getInstance().getPageSize());
		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "User/getVideoFavorite", params, null, null, new ApiCallbacks.RequestCallback() {
			@Override
			public void requestReturn(Context context, JSONObject datas) {
				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
					// A fresh array replaces the old one, so a refresh drops every page appended
					// by load-more.
					videos = new JSONArray();
					JSONArray items = datas.optJSONArray("list");
					for (int i = 0; i < items.length(); i++) {
						videos.put(items.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
				// The indicators are stopped whether or not the reply was an error.
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// The page number is raised before sending, so the request asks for the page after the
		// last one loaded; for example, after a refresh it asks for page 1.
		page += 1;
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("page", "" + page);
		params.put("row", YZMApplication.getInstance().getPageSize());
		params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "User/getVideoFavorite", params, null, null, new ApiCallbacks.RequestCallback() {
			public void requestReturn(Context context, JSONObject datas) {
				listView.stopRefresh();
				listView.stopLoadMore();
				if(!YZMApplication.getInstance().handleErrorResponse(context, datas)){
					// Covers a load-more reply that arrives before any refresh reply has created
					// the array.
					if(videos == null){
						videos = new JSONArray();
					}
					JSONArray items = datas.optJSONArray("list");
					for (int i = 0; i < items.length(); i++) {
						videos.put(items.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}else{
					// The failed page is asked for again by the next load-more.
					page -= 1;
				}
			}
		});
	}

	@Override
	public boolean isGestureBack() {
		// Returns true, so the base activity's back gesture is enabled on this screen; nothing
		// needs saving on exit.
		return true;
	}
}
