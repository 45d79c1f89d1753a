/*
 * Home-tab fragment that shows an auto-scrolling banner header above a list of hot videos.
 * initView sets up the list and calls onRefresh, which sends two independent requests with the
 * same params: one fills banners and builds or rebinds the header, the other fills hotVideos for
 * VideoAdapter and item clicks. headerCount makes sure the header and its dot listener are added
 * to the list at most once across refreshes. Load-more does nothing here.
 */
package com.selnolia.video.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.data.manager.DataManager;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import com.belmefen.framework.library.widget.autoscrollviewpager.CirclePage;
import com.selnolia.library.AppUtils;
import com.selnolia.library.ImagePagerAdapter;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexChoiceFragment extends IGMBasicFragment implements
		XListView.IXListViewListener {

	private AutoScrollViewPager viewPager;
	private ImagePagerAdapter pagerAdapter;
	private CirclePage indicator;
	private JSONArray banners;
	private VideoAdapter adapter;
	private XListView listView;
	private JSONArray hotVideos;
	/**
	 * 0 until the banner header is added, then 1; when it is 1, viewPager also points into the
	 * header already in the list.
	 */
	private int headerCount = 0;

	@Override
	public FragmentActivity getParentActivity() {
		// The parent is taken from FrameMainActivity's static instance field, not from the
		// fragment's attachment.
		return FrameMainActivity.instance;
	}

	@Override
	public int getLayoutId() {
		return R.layout.index_choice_layout;
	}

	@Override
	public void initView() {
		adapter = new VideoAdapter(activity);
		listView = (XListView) activity.findViewById(R.id.lVChoico);
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Header and footer rows report id -1 and open nothing.
				if (hotVideos != null && id >= 0) {
					// id is used rather than position because position also counts header rows,
					// while id is the ArrayAdapter's index into hotVideos, so the first video row
					// gives id 0 whatever headers sit above it.
					JSONObject item = hotVideos.optJSONObject((int) id);
					String vid = item.optString("vid");
					Intent i = new Intent();
					i.putExtra("vid", vid);
					i.setClass(activity, VideoInfoActivity.class);
					activity.startActivity(i);
				}
			}
		});
		onRefresh();
	}

	@Override
	public void onRefresh() {
		final DataManager dataManager = YZMApplication.getManager();
		Map<String, String> params = new ArrayMap<String, String>();
		// The same map is passed to the hot-video request below, so it also sends the "postion"
		// key.
		params.put("postion", "index");
		dataManager.request(activity, RequestHelper.getBaseUrl(activity),
				"AppAdv/getBanner", params, null, null, new ApiCallbacks.RequestCallback() {

					@Override
					public void requestReturn(Context context, JSONObject response) {
						if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
							banners = response.optJSONArray("list");
							LayoutInflater inflater = (LayoutInflater) activity
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The header is inflated once; a refresh rebinds the one already in
							// the list.
							View headView = headerCount == 0 ? inflater.inflate(
									R.layout.choice_adv_cell, null) : (View) viewPager.getParent();

							final TextView title = (TextView) headView
									.findViewById(R.id.tView_title);
							viewPager = (AutoScrollViewPager) headView
									.findViewById(R.id.index_viewpager);
							indicator = (CirclePage) headView
									.findViewById(R.id.indicator);
							if (banners != null) {
								// A new pager adapter is built on every successful banner
								// response, so the pager always shows the latest list.
								pagerAdapter = new ImagePagerAdapter(activity,
										true, banners);
								viewPager.setAdapter(pagerAdapter);

								indicator.setCount(banners.length());
								viewPager.setCycle(true);

								// With a single banner there is nothing to rotate, so auto-scroll
								// starts only for other counts, every 5000 ms.
								if (banners.length() != 1) {
									viewPager.setInterval(5000);
									viewPager.startAutoScroll();// 开始启动广告轮播效果
								}
								// setOnPageChangeListener replaces the title listener each
								// refresh, while the dot listener is added with
								// addOnPageChangeListener only once below, so neither piles up.
								viewPager
										.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

											@Override
											public void onPageSelected(
													int position) {
											}

											@Override
											public void onPageScrolled(
													int position,
													float positionOffset,
													int positionOffsetPixels) {
												// The pager loops, so the position wraps round
												// the banner array before the title is read.
												if (banners.length() > 0) {
													JSONObject item = banners
															.optJSONObject(position % banners.length());
													title.setText(item
															.optString("title"));
												}
											}

											@Override
											public void onPageScrollStateChanged(
													int state) {
											}
										});

								// The banner header and its dot listener are added only once
								if (headerCount == 0) {
									MyOnPageChangeListener dotListener = new MyOnPageChangeListener();
									dotListener.fragment = IndexChoiceFragment.this;
									viewPager.addOnPageChangeListener(dotListener);
									// If banners was null on the first response, the header is not
									// added and headerCount stays 0, so the next refresh inflates
									// a fresh header.
									listView.addHeaderView(headView);
									headerCount++;
								}
							}

						}
					}
				});

		dataManager.request(activity, RequestHelper.getBaseUrl(activity), "Index/getHotVideo",
				params, null, null, new ApiCallbacks.RequestCallback() {

					@Override
					public void requestReturn(Context context, JSONObject response) {
						if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
							hotVideos = response.optJSONArray("list");
							adapter.notifyDataSetChanged();
						}
						// Only the hot-video response ends the pull-refresh state; the banner
						// response does not touch it.
						listView.stopRefresh();
					}
				});
	}

	@Override
	public void onLoadMore() {

	}

	public class VideoAdapter extends ArrayAdapter<Object> {

		public VideoAdapter(Activity context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return hotVideos == null ? 0 : hotVideos.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cView = inflater.inflate(R.layout.general_video_cell, null);
			ImageView video = (ImageView) cView.findViewById(R.id.iVVideo);
			TextView time = (TextView) cView.findViewById(R.id.tVTime);
			TextView tVVideoTitle = (TextView) cView
					.findViewById(R.id.tVVideoTitle);
			TextView tVChannel = (TextView) cView.findViewById(R.id.tVChannel);
			TextView tVPlaynum = (TextView) cView.findViewById(R.id.tVPlaynum);
			JSONObject item = hotVideos.optJSONObject(position);
			ViewHelper.loadImage(item.optString("imgurl"), video, null,
					activity);
			// videotime is read as an int and formatted by AppUtils.formatDuration.
			time.setText(AppUtils.formatDuration(item.optInt("videotime")));
			tVVideoTitle.setText(item.optString("title"));
			tVChannel.setText(item.optString("ctitle"));
			// playnum and commentnum are joined into one line with fixed text after each.
			tVPlaynum.setText(item.optString("playnum") + "播放 · "
					+ item.optString("commentnum") + "评论");
			return cView;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Set right after construction at its only shown creation site; the listener reads banners
		 * and indicator through it.
		 */
		IndexChoiceFragment fragment;

		@Override
		public void onPageSelected(int position) {
			// The zero check keeps the modulo below from dividing by zero; with 3 banners, page 7
			// selects dot 7 % 3 = 1.
			if (fragment.banners.length() == 0) {
				fragment.indicator.setCurrentPage(0);
			} else {
				fragment.indicator.setCurrentPage(position % fragment.banners.length());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

}
