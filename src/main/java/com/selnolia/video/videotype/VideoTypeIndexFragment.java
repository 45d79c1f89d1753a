/*
 * Builds one category's picks page: a header row with a horizontal strip of channels and subscribe
 * buttons, then one row per video group showing up to four videos. onRefresh sends two requests
 * whose replies fill channels and videoGroups independently, and each reply redraws the list.
 * IndexAdapter reads both arrays again every time a row is drawn. toggleSubscribe is wired to the
 * header's buttons and writes the confirmed state back into the shown channel object. A broadcast
 * receiver registered in initView re-runs onRefresh on account messages, and onDestroy unregisters
 * it.
 */
package com.selnolia.video.videotype;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.belmefen.framework.data.manager.DataManager;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTypeIndexFragment extends IGMBasicFragment implements XListView.IXListViewListener {

	private XListView listView;
	private IndexAdapter adapter;
	/**
	 * channels feeds the header strip and is read by toggleSubscribe by index; videoGroups holds
	 * one object per group row. Both are replaced wholesale by the refresh replies.
	 */
	private JSONArray channels, videoGroups;
	private LoginReceiver receiver;
	/**
	 * Set by this fragment's own category screen. The request parameters and the header row read
	 * them when they run.
	 */
	public String videoTypeId, videoTypeName, bannerImageUrl;
	/**
	 * toggleSubscribe writes the updated channel into this array at the same index it used in
	 * channels.
	 */
	public JSONArray cachedChannels;

	@Override
	public int getLayoutId() {
		return R.layout.videotype_main_index_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return VideoTypeFrameMainActivity.currentActivity;
	}

	/**
	 * channels starts as an empty array, so the header loop has something to iterate if the video
	 * reply lands before the channel reply. The refresh runs before the receiver is registered.
	 */
	@Override
	public void initView() {
		channels = new JSONArray();
		adapter = new IndexAdapter(activity);
		listView = (XListView) activity.findViewById(R.id.lVVideoTypeIndex);
		// Pull-to-load stays off until the first onRefresh turns it on; pull-to-refresh stays off,
		// so refreshes come only from initView and the login receiver.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		onRefresh();

		registerReceiver();
	}

	@Override
	public void onRefresh() {

		listView.setPullLoadEnable(true);

		// vtid is read here, so videoTypeId must be set before initView runs; a null id is put
		// into the map as is.
		Map<String, String> tempParams = new ArrayMap<String, String>();
		tempParams.put("vtid", videoTypeId);

		DataManager dataManager = YZMApplication.getManager();
		tempParams.put("misme", "1");
		// The map returned by addCommonParams replaces tempParams. A logged-out user sends only
		// vtid and misme.
		if (ViewHelper.isLoggedIn(activity)) {
			tempParams = YZMApplication.getInstance().addCommonParams(activity,tempParams);
		}
		
		// Both requests share the same parameter map, and their replies can arrive in either
		// order. Each reply redraws only the data it owns.
		dataManager.request(activity, RequestHelper.getBaseUrl(activity),"VideoType/getChoiceChannel", tempParams, null, null,new RequestCallback() {
			@Override 
			public void requestReturn(Context context, JSONObject responseObject) {
				if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
				{
					// Replaces the whole channel array with the reply's list, so a refresh never
					// keeps stale channels.
					channels = responseObject.optJSONArray("list"); 
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		dataManager.request(activity, RequestHelper.getBaseUrl(activity),"VideoType/getChoiceVideo", tempParams, null, null,new RequestCallback() {
			@Override
			public void requestReturn(Context context, JSONObject responseObject) {
				if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
				{
					// A fresh array on every successful reply keeps repeated refreshes from
					// stacking groups. Each element is copied over one by one.
					videoGroups = new JSONArray();
					JSONArray array = responseObject.optJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						videoGroups.put(array.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
				
				// Only this reply closes the refresh and load indicators, and it does so whether
				// or not the reply was an error.
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// This page has nothing more to page in, so a load-more only closes its indicator.
		listView.stopLoadMore();
	}
	/**
	 * Tapping a channel's button calls this with its index in channels. An index with no object
	 * there sends nothing. Common parameters are added whether or not the user is logged in.
	 */
	public void toggleSubscribe(final int channelIndex) {
		final JSONObject selectedChannel = channels.optJSONObject(channelIndex);
		if (selectedChannel != null) {
			String cid = selectedChannel.optString("cid");
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("cid", cid);
			Map<String, String> tempParams = YZMApplication.getInstance()
					.addCommonParams(activity, params);
			
			DataManager dataManager = YZMApplication.getManager();
			// optInt reads both a number 1 and the string "1". The string values written below are
			// therefore read back correctly on the next tap, which toggles again.
			if (selectedChannel.optInt("isSubscribe") == 1) {//取消
				dataManager.request(activity, RequestHelper.getBaseUrl(activity), "User/removeSubscribeChannel",tempParams, null, null,new RequestCallback() {
							@Override
							public void requestReturn(Context context, JSONObject responseObject) {
								if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
								{
									try {
										// The flag changes only after the server confirms. The
										// object is the one held in channels, so the redraw shows
										// the new label.
										selectedChannel.put("isSubscribe","0");
										cachedChannels.put(channelIndex,selectedChannel);
									} catch (JSONException e) {}
									adapter.notifyDataSetChanged();
								}
							}
						});
			} else {
				dataManager.request(activity, RequestHelper.getBaseUrl(activity),"User/addSubscribeChannel", tempParams, null, null,new RequestCallback() {
							@Override
							public void requestReturn(Context context, JSONObject responseObject) {
								if(!YZMApplication.getInstance().handleErrorResponse(context, responseObject))
								{
									try {
										selectedChannel.put("isSubscribe", "1");
										cachedChannels.put(channelIndex,selectedChannel);
									} catch (JSONException e) {}
									adapter.notifyDataSetChanged();
								}
							}
						});
			}
		}
	}

	/**
	 * No items are stored in the ArrayAdapter itself. The count and every row come from the
	 * fragment's arrays: position 0 is the channel header, and position n is videoGroups[n-1].
	 */
	public class IndexAdapter extends ArrayAdapter<Object> {

		public IndexAdapter(Activity activity) {
			super(activity, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// convertView is ignored and a new view is inflated on each call. The strip and every
			// listener are rebuilt whenever the header scrolls back into view.
			if (position == 0) {
				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.general_cell_channel_horizontal, null);
				final ImageView iVIco = (ImageView) convertView
						.findViewById(R.id.iVIco);
				final TextView tVTitle = (TextView) convertView
						.findViewById(R.id.tVTitle);
				final TextView tVDescribe = (TextView) convertView
						.findViewById(R.id.tVDescribe);

				ViewHelper.loadImage(bannerImageUrl, iVIco, null, activity);
				// The header title uses the category name set on the fragment; a name still null
				// at draw time shows as the text "null".
				tVTitle.setText(videoTypeName + "区值得订阅的有趣频道");
				tVDescribe.setText("更多频道 >");
				tVDescribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("vtid", videoTypeId);
						intent.setClass(activity,VideoTypeChannelListActivity.class);
						activity.startActivity(intent);
					}
				});

				HorizontalScrollView hScollView = (HorizontalScrollView) convertView.findViewById(R.id.hScollView);
				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);

				// Adds one item view per channel, in server order. channelIndex is captured per
				// pass, so each button toggles its own channel.
				for (int i = 0; i < channels.length(); i++) {
					final JSONObject channel = channels.optJSONObject(i);
					final int channelIndex = i;
					View view = layoutInflater.inflate(
							R.layout.general_channel_item1, null);
					LinearLayout lLItem = (LinearLayout) view.findViewById(R.id.lLItem);
					MyCircleImageView iVChannel = (MyCircleImageView) view.findViewById(R.id.iVChannel);
					TextView tVChannel = (TextView) view.findViewById(R.id.tVChannel);
					final TextView tVSubscribe = (TextView) view.findViewById(R.id.tVSubscribe);

					ViewHelper.loadImage(channel.optString("imgurl"), iVChannel, null, activity);
					tVChannel.setText(channel.optString("title"));
					// Subscribed channels show the remove style and the pink text; any other
					// value, including a missing flag, shows the add style.
					if (channel.optInt("isSubscribe") == 1) {
						tVSubscribe.setText("已订阅");
						tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_remove);
						tVSubscribe.setTextColor(Color.parseColor("#e96eb2"));
					} else {
						tVSubscribe.setText("订阅");
						tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_add);
						tVSubscribe.setTextColor(Color.parseColor("#71bfdb"));
					}

					tVSubscribe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleSubscribe(channelIndex);
						}
					});

					iVChannel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String cid = channel.optString("cid");
							Intent intent = new Intent();
							intent.putExtra("cid", cid);
							intent.setClass(activity,ChannelFrameMainActivity.class);
							activity.startActivity(intent);
						}
					});

					linearLayout.addView(view);
				}
				hScollView.addView(linearLayout);

			} else {

				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.general_cell_video_group2, null);

				final TextView tVTitle = (TextView) convertView.findViewById(R.id.tVTitle);
				final TextView tVDescribe = (TextView) convertView.findViewById(R.id.tVDescribe);

				final ImageView iVVideoImg0 = (ImageView) convertView.findViewById(R.id.iVVideoImg0);
				final TextView iVTime0 = (TextView) convertView.findViewById(R.id.iVTime0);
				final TextView tVPlayNum0 = (TextView) convertView.findViewById(R.id.tVPlayNum0);
				final TextView tVCommitNum0 = (TextView) convertView.findViewById(R.id.tVCommitNum0);
				final TextView tVVideo0 = (TextView) convertView.findViewById(R.id.tVVideo0);

				final ImageView iVVideoImg1 = (ImageView) convertView.findViewById(R.id.iVVideoImg1);
				final TextView iVTime1 = (TextView) convertView.findViewById(R.id.iVTime1);
				final TextView tVPlayNum1 = (TextView) convertView.findViewById(R.id.tVPlayNum1);
				final TextView tVCommitNum1 = (TextView) convertView.findViewById(R.id.tVCommitNum1);
				final TextView tVVideo1 = (TextView) convertView.findViewById(R.id.tVVideo1);

				final ImageView iVVideoImg2 = (ImageView) convertView.findViewById(R.id.iVVideoImg2);
				final TextView iVTime2 = (TextView) convertView.findViewById(R.id.iVTime2);
				final TextView tVPlayNum2 = (TextView) convertView.findViewById(R.id.tVPlayNum2);
				final TextView tVCommitNum2 = (TextView) convertView.findViewById(R.id.tVCommitNum2);
				final TextView tVVideo2 = (TextView) convertView.findViewById(R.id.tVVideo2);

				final ImageView iVVideoImg3 = (ImageView) convertView.findViewById(R.id.iVVideoImg3);
				final TextView iVTime3 = (TextView) convertView.findViewById(R.id.iVTime3);
				final TextView tVPlayNum3 = (TextView) convertView.findViewById(R.id.tVPlayNum3);
				final TextView tVCommitNum3 = (TextView) convertView.findViewById(R.id.tVCommitNum3);
				final TextView tVVideo3 = (TextView) convertView.findViewById(R.id.tVVideo3);

				// Subtracts one for the header row. For example, position 3 draws videoGroups[2].
				final JSONObject group = videoGroups.optJSONObject(position - 1);
				final JSONArray videoArray = group.optJSONArray("videoArr");

				tVDescribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("vtid", group.optString("vtid"));
						intent.setClass(activity,VideoTypeChannelListActivity.class);
						activity.startActivity(intent);
					}
				});

				tVTitle.setText(group.optString("vtname"));
				tVDescribe.setText("更多视频 >");

				// Set after the listener above, so this one is what a click runs. It moves the
				// parent activity's pager and nav button to this row's position.
				tVDescribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((VideoTypeFrameMainActivity) getActivity()).viewPager.setCurrentItem(position);
						((VideoTypeFrameMainActivity) getActivity()).selectNavButton(position);
					}
				});

				// The layout has four fixed slots, filled only as far as videoArr reaches. With
				// two videos, slots 2 and 3 keep their layout defaults and have no click handler.
				if (videoArray.length() > 0) {
					final JSONObject video0 = videoArray.optJSONObject(0);
					ViewHelper.loadImage(video0.optString("imgurl"), iVVideoImg0, null, activity);
					iVTime0.setText(AppUtils.formatDuration(video0.optInt("videotime")));
					tVPlayNum0.setText( video0.optString("playnum"));
					tVCommitNum0.setText(video0.optString("commentnum"));
					tVVideo0.setText(video0.optString("title"));

					iVVideoImg0.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String vid = video0.optString("vid");
							Intent intent = new Intent();
							intent.putExtra("vid", vid);
							intent.setClass(activity,VideoInfoActivity.class);
							activity.startActivity(intent);
						}
					});
				}

				if (videoArray.length() > 1) {
					final JSONObject video1 = videoArray.optJSONObject(1);
					ViewHelper.loadImage(video1.optString("imgurl"), iVVideoImg1, null, activity);
					iVTime1.setText(AppUtils.formatDuration(video1.optInt("videotime")));
					tVPlayNum1.setText(video1.optString("playnum"));
					tVCommitNum1.setText(video1.optString("commentnum"));
					tVVideo1.setText(video1.optString("title"));
					iVVideoImg1
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String vid = video1.optString("vid");
									Intent intent = new Intent();
									intent.putExtra("vid", vid);
									intent.setClass(activity,VideoInfoActivity.class);
									activity.startActivity(intent);
								}
							});
				}

				if (videoArray.length() > 2) {
					final JSONObject video2 = videoArray.optJSONObject(2);
					ViewHelper.loadImage(video2.optString("imgurl"), iVVideoImg2, null, activity);
					iVTime2.setText(AppUtils.formatDuration(video2.optInt("videotime")));
					tVPlayNum2.setText(video2.optString("playnum"));
					tVCommitNum2.setText(video2.optString("commentnum"));
					tVVideo2.setText(video2.optString("title"));

					iVVideoImg2
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String vid = video2.optString("vid");
									Intent intent = new Intent();
									intent.putExtra("vid", vid);
									intent.setClass(activity,VideoInfoActivity.class);
									activity.startActivity(intent);
								}
							});
				}

				if (videoArray.length() > 3) {
					final JSONObject video3 = videoArray.optJSONObject(3);
					ViewHelper.loadImage(video3.optString("imgurl"), iVVideoImg3, null, activity);
					iVTime3.setText(AppUtils.formatDuration(video3.optInt("videotime")));
					tVPlayNum3.setText(video3.optString("playnum"));
					tVCommitNum3.setText(video3.optString("commentnum"));
					tVVideo3.setText(video3.optString("title"));

					iVVideoImg3
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String vid = video3.optString("vid");
									Intent intent = new Intent();
									intent.putExtra("vid", vid);
									intent.setClass(activity,VideoInfoActivity.class);
									activity.startActivity(intent);
								}
							});
				}
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// There is one row per group plus the header. For example, 3 groups give 4 rows. Until
			// the video reply arrives the count is 0, so the header is hidden even if channels has
			// loaded.
			return videoGroups == null ? 0 : videoGroups.length() + 1;
		}
	}

	/**
	 * The receiver is kept in a field so that unregisterReceiver can remove the same instance.
	 */
	public void registerReceiver() {
		receiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selnolia.video");
		activity.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All three account messages trigger the same full refresh, so subscribe flags and
			// login-only data are fetched again.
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
