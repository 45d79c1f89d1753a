/*
 * Shows the paged comment list for the video named by the "vid" intent extra, and lets the user
 * open a compose screen or like a comment. onLoader wires the views, asks for page 0 through
 * onRefresh and registers a broadcast receiver. onLoadMore appends later pages into the shared
 * comments array that CommentAdapter draws from. A successful like sends a "commit" broadcast that
 * this activity's own receiver answers by calling onRefresh, so the list reloads from page 0; the
 * receiver is unregistered in onDestroy.
 */
package com.selnolia.video.commit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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
import com.belmefen.framework.data.manager.DataManager;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommitVideoListActivity extends IGMBasicActivity implements
		XListView.IXListViewListener {
	/**
	 * Static, so every instance of this activity shares it and it holds the vid of whichever
	 * instance ran onLoader last; both list requests and the compose intent read it.
	 */
	public static String videoId;
	private CommentAdapter commentAdapter;
	private XListView commentList;
	private CommitRefreshReceiver refreshReceiver;
	/**
	 * The rows the adapter draws; onRefresh replaces it with a new array, onLoadMore appends to
	 * it.
	 */
	private JSONArray comments;
	/**
	 * Zero-based page index sent to the server: after a refresh it is 0, so the first load-more
	 * asks for page 1.
	 */
	private int page = 0;

	@Override
	public int getLayout() {
		return R.layout.commit_list_layout;
	}

	@Override
	public int getStatusBarColor() {
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public void onLoader() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
		TextView tVVideoTitle = (TextView) thisActivity
				.findViewById(R.id.tVVideoTitle);
		bBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		tVVideoTitle.setText("全部评论");

		videoId = thisActivity.getIntent().getStringExtra("vid");
		commentAdapter = new CommentAdapter(thisActivity);
		commentList = (XListView) thisActivity
				.findViewById(R.id.lVChannelCommit);
		commentList.setPullLoadEnable(false);
		commentList.setAdapter(commentAdapter);
		commentList.setXListViewListener(this);
		commentList.setPullRefreshEnable(false);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
		// Called only after the adapter and listener are set, because its callback uses
		// commentAdapter and commentList.
		onRefresh();

		thisActivity.findViewById(R.id.bCommit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Composing needs a login; otherwise the login screen opens instead, and
						// the compose screen is not opened afterwards by this code.
						if (ViewHelper.isLoggedIn(thisActivity)) {
							Intent i = new Intent();
							i.putExtra("xid", videoId);
							i.putExtra("type", "video");
							i.setClass(thisActivity, CommitSendActivity.class);
							thisActivity.startActivity(i);
						} else {
							Intent i = new Intent();
							i.setClass(thisActivity, UserLoginActivity.class);
							thisActivity.startActivity(i);
						}
					}
				});

		// Registered after the first request is sent; onDestroy unregisters it through
		// unregisterRefreshReceiver.
		registerRefreshReceiver();
	}

	@Override
	public void onRefresh() {
		// Resetting here makes the next onLoadMore ask for page 1 again, whatever had been loaded
		// before.
		page = 0;
		// Load-more is switched on as soon as a refresh starts, before its response arrives.
		commentList.setPullLoadEnable(true);
		final DataManager dataManager = YZMApplication.getManager();
		Map<String, String> params = new ArrayMap<String, String>();
		// Common params are added only for a logged-in user; others send just vid, page and row.
		if (ViewHelper.isLoggedIn(thisActivity)) {
			// addCommonParams returns the map to use, so params is reassigned rather than relied
			// on being filled in place.
			params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		}
		params.put("vid", videoId);
		params.put("page", page + "");
		params.put("row", YZMApplication.getInstance().getPageSize());

		dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
				"Comments/getVideoCommentList", params, null, null,
				new ApiCallbacks.RequestCallback() {

					@Override
					public void requestReturn(Context context, JSONObject response) {
						if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
							// A new array replaces the old one, so rows added by earlier
							// load-mores are dropped, not merged with page 0.
							comments = new JSONArray();
							JSONArray list = response.optJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								comments.put(list.optJSONObject(i));
							}
							commentAdapter.notifyDataSetChanged();
						}
						// Both stop calls run whether or not the response was an error, so the
						// list's refresh and load-more states end either way.
						commentList.stopRefresh();
						commentList.stopLoadMore();
					}
				});
	}

	@Override
	public void onLoadMore() {
		Map<String, String> params = new ArrayMap<String, String>();
		if (ViewHelper.isLoggedIn(thisActivity)) {
			params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
		}
		// Incremented before the request is built so the new value is the one sent; the error
		// branch of the callback steps it back.
		page++;
		params.put("vid", videoId);
		params.put("page", page + "");
		params.put("row", YZMApplication.getInstance().getPageSize());
		final DataManager dataManager = YZMApplication.getManager();

		dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
				"Comments/getVideoCommentList", params, null, null,
				new ApiCallbacks.RequestCallback() {

					@Override
					public void requestReturn(Context context, JSONObject response) {
						if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
							if (comments == null) {
								comments = new JSONArray();
							}
							JSONArray list = response.optJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								// Rows are appended to the array that onRefresh created, or the one
								// made above when no refresh has succeeded yet.
								comments.put(list.optJSONObject(i));
							}
							commentAdapter.notifyDataSetChanged();
						} else {
							// The page was not loaded, so the next load-more asks for it again.
							page--;
						}
						commentList.stopRefresh();
						commentList.stopLoadMore();
					}
				});
	}

	public class CommentAdapter extends ArrayAdapter<Object> {

		public CommentAdapter(Activity context) {
			// Resource 0 and the adapter's own item list go unused; getCount and getView read the
			// outer comments array.
			super(context, 0);
		}

		@Override
		public int getCount() {
			// comments is null until the first page has come in, so the list shows no rows.
			return comments == null ? 0 : comments.length();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) thisActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cView = inflater.inflate(R.layout.commit_item_cell, null);
			MyCircleImageView head = (MyCircleImageView) cView
					.findViewById(R.id.iVHeadFace);
			TextView lou = (TextView) cView.findViewById(R.id.tVLou);
			TextView username = (TextView) cView.findViewById(R.id.tVUsername);
			TextView time = (TextView) cView.findViewById(R.id.tVTime);
			final ImageView iVAgree = (ImageView) cView.findViewById(R.id.iVAgree);
			final TextView tVAgree = (TextView) cView.findViewById(R.id.tVAgree);
			TextView tVContent = (TextView) cView.findViewById(R.id.tVContent);

			final JSONObject item = comments.optJSONObject(position);
			ViewHelper.loadImage(item.optString("headface"), head, null,
					thisActivity);
			lou.setText(item.optString("lou"));
			username.setText(item.optString("username"));
			// createtime is read as an int and handed to ViewHelper.formatTime for display.
			time.setText(ViewHelper.formatTime(item.optInt("createtime")));
			tVAgree.setText(item.optString("agreenum"));
			tVContent.setText(item.optString("content"));

			// meAgree equal to 1 shows the filled like icon; any other value shows the empty one.
			if (item.optInt("meAgree") == 1) {
				iVAgree.setImageResource(R.drawable.comment_like_yes);
			} else {
				iVAgree.setImageResource(R.drawable.comment_like_no);
			}

			// Captured so the click listener below sends the id of the comment this row was built
			// for.
			final String vcid = item.optString("vcid");
			iVAgree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ViewHelper.isLoggedIn(thisActivity)) {
						Map<String, String> params = new ArrayMap<String, String>();
						params.put("xid", vcid);
						params.put("type", "video");
						params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
						final DataManager dataManager = YZMApplication.getManager();
						// The like request is sent only while the row's meAgree is 0; tapping an
						// already liked comment does nothing. The item itself is not updated here,
						// so its state comes back through the refresh the broadcast triggers.
						if (item.optInt("meAgree") == 0) {
							dataManager.request(thisActivity,
									RequestHelper.getBaseUrl(thisActivity),
									"Comments/agreeCommont", params, null, null,
									new ApiCallbacks.RequestCallback() {

										@Override
										public void requestReturn(Context context, JSONObject response) {
											if (!YZMApplication.getInstance().handleErrorResponse(context,
													response)) {
												iVAgree.setImageResource(R.drawable.comment_like_yes);
												String agreeNum = tVAgree
														.getText().toString();
												// The new count is taken from the text on screen
												// plus one, so "12" becomes "13" without waiting for
												// the reload.
												tVAgree.setText((Integer
														.parseInt(agreeNum) + 1)
														+ "");

												// This action and extra match the filter in
												// registerRefreshReceiver and the check in
												// CommitRefreshReceiver, so the list reloads with
												// server values.
												Intent intent = new Intent();
												intent.setAction("com.selnolia.video");
												intent.putExtra("msg", "commit");
												context.sendBroadcast(intent);
											}
										}
									});
						}
					} else {
						Intent i = new Intent();
						i.setClass(thisActivity, UserLoginActivity.class);
						thisActivity.startActivity(i);
					}
				}
			});

			return cView;
		}
	}

	@Override
	public boolean isGestureBack() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterRefreshReceiver();
	}

	// Reloads the comment list when a "commit" broadcast arrives.
	class CommitRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String msg = bundle.getString("msg");
			// Only msg "commit" triggers a reload; other broadcasts on the same action are
			// ignored.
			if (msg.equals("commit")) {
				onRefresh();
			}
		}
	}

	public void registerRefreshReceiver() {
		refreshReceiver = new CommitRefreshReceiver();
		IntentFilter filter = new IntentFilter();
		// Same action string the like callback broadcasts with.
		filter.addAction("com.selnolia.video");
		thisActivity.registerReceiver(refreshReceiver, filter);
	}

	public void unregisterRefreshReceiver() {
		// Guard for when onLoader never ran and no receiver was registered.
		if (refreshReceiver != null)
			thisActivity.unregisterReceiver(refreshReceiver);
	}

}
