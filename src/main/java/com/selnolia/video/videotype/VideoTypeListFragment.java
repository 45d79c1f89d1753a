/*
 * Shows a paged list of one category's videos: a section header row, then one row per video.
 * onRefresh requests page 0 and replaces videos, and onLoadMore requests the next page and appends
 * to it. Both read and change the shared page counter. setVideoTypeId must be called before
 * initView, because initView refreshes at once with that id.
 */
package com.selnolia.video.videotype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.belmefen.framework.basic.IGMBasicFragment;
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

public class VideoTypeListFragment extends IGMBasicFragment implements XListView.IXListViewListener {

	private XListView listView;
	private VideoListAdapter adapter;
	private JSONArray videos;
	/**
	 * Index of the last page requested. Refresh sets it to 0, and load-more advances it.
	 */
	private int page = 0;
	private String videoTypeId;

	public void setVideoTypeId(String videoTypeId) {
		this.videoTypeId = videoTypeId;
	}

	@Override
	public int getLayoutId() {
		return R.layout.videotype_main_list_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return VideoTypeFrameMainActivity.currentActivity;
	}

	@Override
	public void initView() {
		adapter = new VideoListAdapter(activity);
		listView = (XListView) rootView.findViewById(R.id.lVVideoTypeList);
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Uses id rather than position. id 0 is the section header, and id n opens videos[n-1].
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (id > 0) {
					String vid = videos.optJSONObject((int) id - 1).optString("vid");
					Intent intent = new Intent();
					intent.putExtra("vid", vid);
					intent.setClass(activity,VideoInfoActivity.class);
					activity.startActivity(intent);
				}
				
			}
		});

		onRefresh();
	}

	@Override
	public void onRefresh() {
		listView.setPullLoadEnable(true);
		// a refresh replaces the list, so it starts again from the first page
		page = 0;
		Map<String, String> params = new ArrayMap<String, String>(); 
		params.put("vtid", videoTypeId);
		params.put("page", page + "");
		// The page size comes from the application, so page and row together pick the slice the
		// server returns.
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(activity, RequestHelper.getBaseUrl(activity),"VideoType/getVideoList",params, null, null,new RequestCallback() {
					@Override
					public void requestReturn(Context context,
							JSONObject responseObject) {
						if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
						{
							// A new array replaces the old list, dropping everything loaded by
							// earlier load-mores.
							videos = new JSONArray(); 
							JSONArray array = responseObject.optJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								videos.put(array.optJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						}
						
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
	}

	@Override
	public void onLoadMore() {
		// The counter advances before the request and is rolled back on an error reply.
		page++;
		Map<String, String> params = new ArrayMap<String, String>(); 
		params.put("vtid", videoTypeId);
		params.put("page", page + "");
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(activity, RequestHelper.getBaseUrl(activity),"VideoType/getVideoList",params, null, null,
				new RequestCallback() {
					@Override
					public void requestReturn(Context context,
							JSONObject responseObject) {
						if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
						{
							// Load-more can answer before any refresh has succeeded, when videos
							// is still null.
							if (videos == null) {
								videos = new JSONArray();
							}
							JSONArray array = responseObject.optJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								videos.put(array.optJSONObject(i));
							}
							adapter.notifyDataSetChanged();
						} else {
							// For example, if page 2 fails the counter drops back to 1, so the
							// next load-more asks for page 2 again.
							page--;
						}
						
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
	}

	/**
	 * Rows come from the videos field, not from ArrayAdapter storage. Position 0 is the section
	 * header, and a new view is inflated for each row.
	 */
	public class VideoListAdapter extends ArrayAdapter<Object> {

		public VideoListAdapter(Activity activity) {
			super(activity, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.general_videotype_section,null);
			} else {

				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.general_video_cell,null);

				final ImageView iVVideo = (ImageView) convertView.findViewById(R.id.iVVideo);
				final TextView tVTime = (TextView) convertView.findViewById(R.id.tVTime);
				final TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				final TextView tVChannel = (TextView) convertView.findViewById(R.id.tVChannel);
				final TextView tVPlaynum = (TextView) convertView.findViewById(R.id.tVPlaynum);

				// Skips the header row. For example, position 1 draws videos[0].
				JSONObject video = videos.optJSONObject(position - 1);

				ViewHelper.loadImage(video.optString("imgurl"), iVVideo, null, activity);
				tVTime.setText(AppUtils.formatDuration(video.optInt("videotime")));
				tVVideoTitle.setText(video.optString("title"));
				tVChannel.setText(video.optString("ctitle"));
				// Play and comment counts are shown as the server sent them, joined into one line
				// of text.
				tVPlaynum.setText(video.optString("playnum")+"播放 · " + video.optString("commentnum")+"评论");
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// There is one row per video plus the header, for example 20 videos give 21 rows. With
			// no successful reply yet the count is 0.
			return videos == null ? 0 : videos.length() + 1;
		}
	}
}
