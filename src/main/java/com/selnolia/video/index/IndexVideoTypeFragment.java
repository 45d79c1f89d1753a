/*
 * Shows video categories as a list, each row holding a category header and up to four video tiles.
 * onRefresh requests Index/getVideoType, copies the response's list array into videoTypes, and
 * tells the adapter to redraw. The adapter's count and rows read that field directly. Taps on a
 * row's channel label, its more link or a tile start the channel list, the category main screen or
 * the video info screen, with ids taken from that row's JSON. Rows are rebuilt from scratch on
 * each draw and hold no state of their own.
 */
package com.selnolia.video.index;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.library.AppUtils;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;
import com.selnolia.video.videotype.VideoTypeChannelListActivity;
import com.selnolia.video.videotype.VideoTypeFrameMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频类别
 * 
 */
public class IndexVideoTypeFragment extends IGMBasicFragment implements XListView.IXListViewListener {
	
	private VideoTypeAdapter adapter;
	private XListView listView;
	/**
	 * Category objects from the latest successful response. The field is null until then, and the
	 * adapter treats null as empty.
	 */
	private JSONArray videoTypes;

	@Override
	public int getLayoutId() {
		return R.layout.videotype_index_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return FrameMainActivity.instance;
	}

	@Override
	public void initView() {
		// Setup is skipped when no host activity is attached, and the list and adapter then stay
		// null.
		if(activity != null) {
			adapter = new VideoTypeAdapter(activity);
            listView = (XListView) activity.findViewById(R.id.lVVideoType);
            listView.setPullLoadEnable(false);
            listView.setAdapter(adapter);
            listView.setXListViewListener(this);
            listView.setPullRefreshEnable(false);
            // Row taps do nothing. Navigation comes from the click listeners that getView sets on
            // parts of each row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
				}
			});
            onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-load is enabled here, but onLoadMore only stops the indicator, because all
		// categories come in one response.
		listView.setPullLoadEnable(true);
		
        YZMApplication.getManager().request(
                this.activity, 
                RequestHelper.getBaseUrl(activity), 
	    	    "Index/getVideoType", 
	    		new ArrayMap<String, String>(), 
	    		null, 
	    		null, 
	    		new ApiCallbacks.RequestCallback() {
		   @Override
		   public void requestReturn(Context context, JSONObject response) {
			   
			   // 业务错误处理
			   if(!YZMApplication.getInstance().handleErrorResponse(context, response)) {
				   // A new array replaces the old one, so a reload shows only the returned
				   // categories instead of adding to them.
				   videoTypes = new JSONArray();
				   JSONArray newVideoTypes = response.optJSONArray("list");
				   for(int i = 0; i < newVideoTypes.length(); i++) {
					   videoTypes.put(newVideoTypes.optJSONObject(i));
				   }
				   
				   // Redraws only on success. After an error response the earlier categories stay
				   // on screen.
				   adapter.notifyDataSetChanged();
			   }
			   
			   // Runs on both the success and the error path, so the refresh and load indicators
			   // stop either way.
			   listView.stopRefresh();
			   listView.stopLoadMore();
		   }
	    });
	}
	
	@Override
	public void onLoadMore() {
		
		// There is no paging, so this only ends the load indicator.
		listView.stopLoadMore();
	}
	
	/**
	 * 视频分类Adapter
	 *
	 */
	public class VideoTypeAdapter extends ArrayAdapter<Object> {

		public VideoTypeAdapter(Activity activity) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(activity, 0);
		}

		@Override
		public int getCount() {
			// The count follows videoTypes, not the adapter's own empty item list.
			return videoTypes == null ? 0 : videoTypes.length();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, ignoring convertView, so the texts and click
			// listeners set below never carry over between rows. Tile slots without a video keep
			// whatever the layout defines.
			convertView = inflater.inflate(R.layout.general_cell_video_group, null);
			LinearLayout lLLine = (LinearLayout) convertView.findViewById(R.id.lLLine);
			ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
			TextView tVTitle = (TextView) convertView.findViewById(R.id.tVTitle);
			TextView tVDescribe = (TextView) convertView.findViewById(R.id.tVDescribe);
			TextView tVMoreVideo = (TextView) convertView.findViewById(R.id.tVMoreVideo);
			
			// There are four fixed tile slots. Slot n is filled from videoArr entry n only if that
			// entry exists, so a category with two videos fills slots 0 and 1.
			ImageView iVVideoImg0 = (ImageView) convertView.findViewById(R.id.iVVideoImg0);
			TextView iVTime0 = (TextView) convertView.findViewById(R.id.iVTime0);
			TextView tVPlayNum0 = (TextView) convertView.findViewById(R.id.tVPlayNum0);
			TextView tVCommitNum0 = (TextView) convertView.findViewById(R.id.tVCommitNum0);
			TextView tVVideo0 = (TextView) convertView.findViewById(R.id.tVVideo0);
			
            ImageView iVVideoImg1 = (ImageView) convertView.findViewById(R.id.iVVideoImg1);
			TextView iVTime1 = (TextView) convertView.findViewById(R.id.iVTime1);
			TextView tVPlayNum1 = (TextView) convertView.findViewById(R.id.tVPlayNum1);
			TextView tVCommitNum1 = (TextView) convertView.findViewById(R.id.tVCommitNum1);
			TextView tVVideo1 = (TextView) convertView.findViewById(R.id.tVVideo1);
			
            ImageView iVVideoImg2 = (ImageView) convertView.findViewById(R.id.iVVideoImg2);
			TextView iVTime2 = (TextView) convertView.findViewById(R.id.iVTime2);
			TextView tVPlayNum2 = (TextView) convertView.findViewById(R.id.tVPlayNum2);
			TextView tVCommitNum2 = (TextView) convertView.findViewById(R.id.tVCommitNum2);
			TextView tVVideo2 = (TextView) convertView.findViewById(R.id.tVVideo2);
			
            ImageView iVVideoImg3 = (ImageView) convertView.findViewById(R.id.iVVideoImg3);
			TextView iVTime3 = (TextView) convertView.findViewById(R.id.iVTime3);
			TextView tVPlayNum3 = (TextView) convertView.findViewById(R.id.tVPlayNum3);
			TextView tVCommitNum3 = (TextView) convertView.findViewById(R.id.tVCommitNum3);
			TextView tVVideo3 = (TextView) convertView.findViewById(R.id.tVVideo3);
			
			// The last category hides its bottom divider. For example, with 5 categories the row
			// at position 4 has no line.
			if(position == videoTypes.length() - 1)
				lLLine.setVisibility(View.GONE);
			
			final JSONObject videoType = videoTypes.optJSONObject(position);
            
            // At most the first four entries of videoArr are shown in this row.
            final JSONArray videos = videoType.optJSONArray("videoArr");
            
            // The channel label opens the channel list and passes only the category id.
            tVDescribe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("vtid", videoType.optString("vtid")); 
					intent.setClass(activity, VideoTypeChannelListActivity.class);
					activity.startActivity(intent);
				}
			});
            
            // 视频分类图标
            ViewHelper.loadImage(videoType.optString("vtimgurl"), iVIco, null, activity);
            tVTitle.setText(videoType.optString("vtname"));
            // The label is the category name followed by 频道 >. For example, the name Music gives
            // Music频道 >.
            tVDescribe.setText(videoType.optString("vtname") + "频道 >");
            tVMoreVideo.setText("  更多" + videoType.optString("vtname") + "视频 〉");
            // The more link passes the id, name and icon URL to the category main screen.
            tVMoreVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("vtid", videoType.optString("vtid")); 
					intent.putExtra("vtname", videoType.optString("vtname")); 
					intent.putExtra("sVtimgurl", videoType.optString("vtimgurl")); 
					intent.setClass(activity, VideoTypeFrameMainActivity.class);
					activity.startActivity(intent);
				}
			});
            
            if(videos.length() > 0) {
            	
            	// Declared final so the click listener below can capture this video.
            	final JSONObject video = videos.optJSONObject(0);
				
				// 封面图片
            	ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg0, null, activity);
				// optInt gives 0 when videotime is absent, and AppUtils.formatDuration turns the
				// number into the shown duration text.
				iVTime0.setText(AppUtils.formatDuration(video.optInt("videotime")));
				tVPlayNum0.setText(video.optString("playnum"));
				tVCommitNum0.setText(video.optString("commentnum"));
				tVVideo0.setText(video.optString("title"));
				// Tapping the cover opens the video info screen with this video's vid.
				iVVideoImg0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String vid = video.optString("vid");
						Intent intent = new Intent();
						intent.putExtra("vid", vid);
						intent.setClass(activity, VideoInfoActivity.class);
						activity.startActivity(intent);
					}
				});
            }
            
            if(videos.length() > 1) {
            	
            	// The second slot is filled the same way as the first and needs at least two
            	// entries.
            	final JSONObject video = videos.optJSONObject(1);
            	// 封面图片
            	ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg1, null, activity);
            	iVTime1.setText(AppUtils.formatDuration(video.optInt("videotime")));
            	tVPlayNum1.setText(video.optString("playnum"));
            	tVCommitNum1.setText(video.optString("commentnum"));
            	tVVideo1.setText(video.optString("title"));
            	iVVideoImg1.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			String vid = video.optString("vid");
            			Intent intent = new Intent();
            			intent.putExtra("vid", vid);
            			intent.setClass(activity, VideoInfoActivity.class);
            			activity.startActivity(intent);
            		}
            	});
            }
            
            if(videos.length() > 2) {
            	
            	// The third slot needs at least three entries.
            	final JSONObject video = videos.optJSONObject(2);
            	
            	// 封面图片
            	ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg2, null, activity);
            	iVTime2.setText(AppUtils.formatDuration(video.optInt("videotime")));
            	tVPlayNum2.setText(video.optString("playnum"));
            	tVCommitNum2.setText(video.optString("commentnum"));
            	tVVideo2.setText(video.optString("title"));
            	iVVideoImg2.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			String vid = video.optString("vid");
            			Intent intent = new Intent();
            			intent.putExtra("vid", vid);
            			intent.setClass(activity, VideoInfoActivity.class);
            			activity.startActivity(intent);
            		}
            	});
            }
            
            if(videos.length() > 3) {
            	
            	// The fourth slot needs four or more entries. Any further videos are not shown.
            	final JSONObject video = videos.optJSONObject(3);
            	// 封面图片
            	ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg3, null, activity);
            	iVTime3.setText(AppUtils.formatDuration(video.optInt("videotime")));
            	tVPlayNum3.setText(video.optString("playnum"));
            	tVCommitNum3.setText(video.optString("commentnum"));
            	tVVideo3.setText(video.optString("title"));
            	iVVideoImg3.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			String vid = video.optString("vid");
            			Intent intent = new Intent();
            			intent.putExtra("vid", vid);
            			intent.setClass(activity, VideoInfoActivity.class);
            			activity.startActivity(intent);
            		}
            	});
            }

			// Returns the fully bound row, with its listeners capturing this position's category
			// and videos.
			return convertView;
		}
	}
}
