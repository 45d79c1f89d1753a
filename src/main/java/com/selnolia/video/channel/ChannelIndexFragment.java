/*
 * Shows one channel's page as a fixed two-row list: row 0 is a header with the channel's details,
 * and row 1 is a group of up to four videos. onRefresh sends two independent requests keyed by the
 * static channelId. Each callback stores its JSON in channelInfo or videoList and calls
 * notifyDataSetChanged, so getView rebuilds both rows from whatever has arrived so far. The
 * header's subscribe button posts an add or remove call and flips the cached isSubscribe flag. A
 * broadcast receiver is registered in initView and unregistered in onDestroy, and it re-runs
 * onRefresh on login, logout and user-info messages.
 */
package com.selnolia.video.channel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.data.manager.DataManager;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelIndexFragment extends IGMBasicFragment implements XListView.IXListViewListener {

    /**
     * Reassigned each time the header row is built with channel info, so it always points at the
     * newest header's toggle view; DescriptionTask reads it later on the UI thread.
     */
    private TextView moreButton;
    /**
     * Set alongside moreButton from the newest header; stays null until a header has been filled,
     * which is why updateDescription checks it.
     */
    private TextView descriptionView;
    private ChannelAdapter adapter;
    private XListView listView;
    private ChannelReceiver receiver;
    /**
     * Static, so one value is shared by every instance of this fragment; it must be set before
     * initView runs, because onRefresh and toggleSubscribe both send it as the cid parameter.
     */
    static public String channelId;
    /**
     * Null until the first successful channel info response; while null, getView returns the
     * header layout with none of its views filled.
     */
    private JSONObject channelInfo;
    /**
     * Holds the list array from the video list response; null until that response arrives, and row
     * 1 stays an empty layout until then.
     */
    private JSONArray videoList;

    @Override
    public FragmentActivity getParentActivity() {

        return null;
    }


    @Override
    public int getLayoutId() {

        return R.layout.channel_index_layout;
    }

    /**
     * Called by the base fragment to wire up the list; the adapter must exist before onRefresh,
     * because both request callbacks call adapter.notifyDataSetChanged.
     */
    @Override
    public void initView() {

        adapter = new ChannelAdapter(this.activity);

        listView = (XListView) this.activity.findViewById(R.id.lVChannelIndex);

        // Pull-to-load and pull-to-refresh are both turned off, so the list's gestures do not
        // drive onLoadMore or onRefresh; the first load is started directly at the end of this
        // method.
        listView.setPullLoadEnable(false);

        listView.setAdapter(adapter);

        listView.setXListViewListener(this);

        listView.setPullRefreshEnable(false);

        // Whole-row clicks do nothing; every action is bound to child views inside getView
        // instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Loads data before the receiver exists, so a login broadcast sent during this first load
        // is not seen by this fragment.
        onRefresh();

        registerReceiver();
    }

    /**
     * Builds one parameter map that both requests share, and fires the channel info and video list
     * requests without waiting for each other, so either row may fill first.
     */
    @Override
    public void onRefresh() {

        Map<String, String> options = new ArrayMap<String, String>();
        options.put("cid", channelId);

        // Common parameters are only merged when logged in, and the returned map replaces options,
        // so the later put of row goes into whichever map is in use.
        if (ViewHelper.isLoggedIn(activity)) {
            options = YZMApplication.getInstance().addCommonParams(activity, options);
        }

        DataManager dataManager = YZMApplication.getManager();

        dataManager.request(activity, RequestHelper.getBaseUrl(activity), "Channel/getChannelInfo", options, null, null,
                new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jsonResult) {

                        // A false result from handleErrorResponse means the response can be used;
                        // on an error the field keeps its previous value and the list is not
                        // redrawn.
                        if (!YZMApplication.getInstance().handleErrorResponse(context, jsonResult)) {

                            channelInfo = jsonResult.optJSONObject("info");

                            adapter.notifyDataSetChanged();
                        }
                    }
                });

        // Four rows match the four video slots that getView can fill in row 1.
        options.put("row", "4");

        dataManager.request(activity, RequestHelper.getBaseUrl(activity), "Channel/getVideoList", options, null, null,
                new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jsonResult) {

                        if (!YZMApplication.getInstance().handleErrorResponse(context, jsonResult)) {

                            videoList = jsonResult.optJSONArray("list");

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Left empty; pull-to-load is switched off in initView, so the list has nothing more to page
     * in.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Backed by no items; rows come straight from channelInfo and videoList on the outer fragment
     * rather than from the adapter's own storage.
     */
    public class ChannelAdapter extends ArrayAdapter<Object> {

        public ChannelAdapter(Activity context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // Fixed at two so the header and video rows are drawn even before any data arrives, as
            // empty inflated layouts.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.channel_index_top_cell, null);

                if (channelInfo != null) {
                    ImageView iVChannelBg = (ImageView) v.findViewById(R.id.iVChannelBg);
                    MyCircleImageView iVChannel = (MyCircleImageView) v.findViewById(R.id.iVChannel);
                    TextView tVChannel = (TextView) v.findViewById(R.id.tVChannel);
                    TextView tVTime = (TextView) v.findViewById(R.id.tVTime);
                    TextView tVSubscribe = (TextView) v.findViewById(R.id.tVSubscribe);
                    TextView tVCYChannel = (TextView) v.findViewById(R.id.tVCYChannel);
                    // These two assignments update the fragment fields on every header rebuild,
                    // replacing views from any earlier header.
                    moreButton = (TextView) v.findViewById(R.id.tVCmore);
                    TextView tVCYLink = (TextView) v.findViewById(R.id.tVCYLink);
                    descriptionView = (TextView) v.findViewById(R.id.tVDescription);
                    MyCircleImageView iVHeadFace = (MyCircleImageView) v.findViewById(R.id.iVHeadFace);
                    TextView tVUsername = (TextView) v.findViewById(R.id.tVUsername);
                    TextView tVUserAdd = (TextView) v.findViewById(R.id.tVUserAdd);

                    ViewHelper.loadImage(channelInfo.optString("bgurl"), iVChannelBg, null, activity);
                    ViewHelper.loadImage(channelInfo.optString("imgurl"), iVChannel, null, activity);

                    tVChannel.setText(channelInfo.optString("title"));
                    // Joins three counts with unit labels into one line; a missing key gives an
                    // empty string from optString, leaving only the label.
                    tVTime.setText(channelInfo.optString("videonum") + "视频 " + channelInfo.optString("subscribe") + "订阅 " + channelInfo.optString("playnum") + "播放");

                    // optInt returns 1 for either the number 1 or the string "1" that
                    // toggleSubscribe stores, and any other or missing value selects the
                    // unsubscribed style.
                    if (channelInfo.optInt("isSubscribe") == 1) {
                        tVSubscribe.setText("已订阅");
                        tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_remove);
                        tVSubscribe.setTextColor(Color.parseColor("#e95ca8"));
                    } else {
                        tVSubscribe.setText("订阅");
                        tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_add);
                        tVSubscribe.setTextColor(Color.parseColor("#71bfdb"));
                    }

                    tVCYChannel.setText("原频道：" + channelInfo.optString("ytitle"));
                    tVCYLink.setText("原链接：" + channelInfo.optString("youtube_url"));
                    descriptionView.setText("说明：" + channelInfo.optString("description"));

                    // Only the first entry of channelUser is shown as the channel's owner; without
                    // one the owner's head and name stay empty.
                    JSONArray chnUsers = channelInfo.optJSONArray("channelUser");
                    JSONObject chnUserResult = chnUsers == null || chnUsers.optJSONObject(0) == null ? new JSONObject() : chnUsers.optJSONObject(0);

                    String headFace = chnUserResult.optString("headface");
                    String username = chnUserResult.optString("username");

                    ViewHelper.loadImage(headFace, iVHeadFace, null, activity);
                    tVUsername.setText(username);

                    // A logged-out tap goes to the login screen instead of calling
                    // toggleSubscribe; after login, the receiver's loginOK message refreshes this
                    // page.
                    tVSubscribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (ViewHelper.isLoggedIn(activity)) {
                                toggleSubscribe();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(activity, UserLoginActivity.class);
                                activity.startActivity(intent);
                            }
                        }
                    });

                    tVUserAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Opens the channel's linkinfo value through ViewHelper.openLink.
                            ViewHelper.openLink(activity, 0, channelInfo.optString("linkinfo"));
                        }
                    });

                    // Hidden by default; DescriptionTask shows it only once the description is
                    // known to need more than three lines.
                    moreButton.setVisibility(View.GONE);
                    // The task finishes on a later main-thread pass, after this getView call has
                    // returned the view, so updateDescription reads the line count of the
                    // description as laid out then; the argument 1 is not used by calculate.
                    new DescriptionTask().execute(1);
                }
            } else {

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.general_cell_video_group2, null);

                // With videoList still null, the group layout is returned with its default
                // contents.
                if (videoList != null) {
                    TextView tVTitle = (TextView) v.findViewById(R.id.tVTitle);
                    TextView tVDescribe = (TextView) v.findViewById(R.id.tVDescribe);
                    ImageView iVVideoImg0 = (ImageView) v.findViewById(R.id.iVVideoImg0);
                    TextView iVTime0 = (TextView) v.findViewById(R.id.iVTime0);
                    TextView tVPlayNum0 = (TextView) v.findViewById(R.id.tVPlayNum0);
                    TextView tVCommitNum0 = (TextView) v.findViewById(R.id.tVCommitNum0);
                    TextView tVVideo0 = (TextView) v.findViewById(R.id.tVVideo0);
                    ImageView iVicoP0 = (ImageView) v.findViewById(R.id.iVicoP0);
                    ImageView iVicoC0 = (ImageView) v.findViewById(R.id.iVicoC0);
                    ImageView iVVideoImg1 = (ImageView) v.findViewById(R.id.iVVideoImg1);
                    TextView iVTime1 = (TextView) v.findViewById(R.id.iVTime1);
                    TextView tVPlayNum1 = (TextView) v.findViewById(R.id.tVPlayNum1);
                    TextView tVCommitNum1 = (TextView) v.findViewById(R.id.tVCommitNum1);
                    TextView tVVideo1 = (TextView) v.findViewById(R.id.tVVideo1);
                    ImageView iVicoP1 = (ImageView) v.findViewById(R.id.iVicoP1);
                    ImageView iVicoC1 = (ImageView) v.findViewById(R.id.iVicoC1);
                    ImageView iVVideoImg2 = (ImageView) v.findViewById(R.id.iVVideoImg2);
                    TextView iVTime2 = (TextView) v.findViewById(R.id.iVTime2);
                    TextView tVPlayNum2 = (TextView) v.findViewById(R.id.tVPlayNum2);
                    TextView tVCommitNum2 = (TextView) v.findViewById(R.id.tVCommitNum2);
                    TextView tVVideo2 = (TextView) v.findViewById(R.id.tVVideo2);
                    ImageView iVicoP2 = (ImageView) v.findViewById(R.id.iVicoP2);
                    ImageView iVicoC2 = (ImageView) v.findViewById(R.id.iVicoC2);
                    ImageView iVVideoImg3 = (ImageView) v.findViewById(R.id.iVVideoImg3);
                    TextView iVTime3 = (TextView) v.findViewById(R.id.iVTime3);
                    TextView tVPlayNum3 = (TextView) v.findViewById(R.id.tVPlayNum3);
                    TextView tVCommitNum3 = (TextView) v.findViewById(R.id.tVCommitNum3);
                    TextView tVVideo3 = (TextView) v.findViewById(R.id.tVVideo3);
                    ImageView iVicoP3 = (ImageView) v.findViewById(R.id.iVicoP3);
                    ImageView iVicoC3 = (ImageView) v.findViewById(R.id.iVicoC3);

                    // Relies on ChannelFrameMainActivity.instance being set; it switches both the
                    // tab selection and the pager to index 1 so they stay in step.
                    tVDescribe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ChannelFrameMainActivity.instance.selectTab(1);
                            ChannelFrameMainActivity.instance.viewPager.setCurrentItem(1);
                        }
                    });

                    tVTitle.setText("热门推荐");
                    tVDescribe.setText("更多视频 >");

                    // Slot 0 is filled only when the list has at least one entry; unlike slots 1
                    // to 3, it has no else branch to hide it when the list is empty.
                    if (videoList.length() > 0) {
                        final JSONObject video = videoList.optJSONObject(0);

                        ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg0, null, activity);
                        // videotime is read as an int, so a missing value gives 0, which is passed
                        // to formatDuration.
                        iVTime0.setText(AppUtils.formatDuration(video.optInt("videotime")));
                        tVPlayNum0.setText(video.optString("playnum"));
                        tVCommitNum0.setText(video.optString("commentnum"));
                        tVVideo0.setText(video.optString("title"));

                        // The tapped entry's vid is passed to VideoInfoActivity under the extra
                        // key vid; video is final so the listener can capture it.
                        iVVideoImg0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String vid = video.optString("vid");
                                Intent intent = new Intent();
                                intent.putExtra("vid", vid);
                                intent.setClass(activity, VideoInfoActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    }

                    // Each later slot is filled only if the list reaches its index. For example, a
                    // list of length 2 fills slots 0 and 1, while slots 2 and 3 fall to their else
                    // branches.
                    if (videoList.length() > 1) {
                        final JSONObject videoResult1 = videoList.optJSONObject(1);

                        ViewHelper.loadImage(videoResult1.optString("imgurl"), iVVideoImg1, null, activity);
                        iVTime1.setText(AppUtils.formatDuration(videoResult1.optInt("videotime")));
                        tVPlayNum1.setText(videoResult1.optString("playnum"));
                        tVCommitNum1.setText(videoResult1.optString("commentnum"));
                        tVVideo1.setText(videoResult1.optString("title"));

                        iVVideoImg1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String vid = videoResult1.optString("vid");
                                Intent intent = new Intent();
                                intent.putExtra("vid", vid);
                                intent.setClass(activity, VideoInfoActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    } else {
                        // A missing video hides its image, text and both icon views, so the slot
                        // leaves no empty frame behind.
                        iVVideoImg1.setVisibility(View.GONE);
                        iVTime1.setVisibility(View.GONE);
                        tVPlayNum1.setVisibility(View.GONE);
                        tVCommitNum1.setVisibility(View.GONE);
                        tVVideo1.setVisibility(View.GONE);
                        iVicoP1.setVisibility(View.GONE);
                        iVicoC1.setVisibility(View.GONE);
                    }

                    if (videoList.length() > 2) {

                        final JSONObject videoResult2 = videoList.optJSONObject(2);

                        ViewHelper.loadImage(videoResult2.optString("imgurl"), iVVideoImg2, null, activity);

                        iVTime2.setText(AppUtils.formatDuration(videoResult2.optInt("videotime")));
                        tVPlayNum2.setText(videoResult2.optString("playnum"));
                        tVCommitNum2.setText(videoResult2.optString("commentnum"));
                        tVVideo2.setText(videoResult2.optString("title"));

                        iVVideoImg2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String vid = videoResult2.optString("vid");
                                Intent intent = new Intent();
                                intent.putExtra("vid", vid);
                                intent.setClass(activity, VideoInfoActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    } else {
                        // Same hiding as slot 1, applied when the list has two or fewer entries.
                        iVVideoImg2.setVisibility(View.GONE);
                        iVTime2.setVisibility(View.GONE);
                        tVPlayNum2.setVisibility(View.GONE);
                        tVCommitNum2.setVisibility(View.GONE);
                        tVVideo2.setVisibility(View.GONE);
                        iVicoP2.setVisibility(View.GONE);
                        iVicoC2.setVisibility(View.GONE);
                    }

                    if (videoList.length() > 3) {

                        final JSONObject videoResult3 = videoList.optJSONObject(3);

                        ViewHelper.loadImage(videoResult3.optString("imgurl"), iVVideoImg3, null, activity);

                        iVTime3.setText(AppUtils.formatDuration(videoResult3.optInt("videotime")));
                        tVPlayNum3.setText(videoResult3.optString("playnum"));
                        tVCommitNum3.setText(videoResult3.optString("commentnum"));
                        tVVideo3.setText(videoResult3.optString("title"));
                        iVVideoImg3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String vid = videoResult3.optString("vid");
                                Intent intent = new Intent();
                                intent.putExtra("vid", vid);
                                intent.setClass(activity, VideoInfoActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    } else {
                        // Same hiding as slot 1, applied when the list has three or fewer entries.
                        iVVideoImg3.setVisibility(View.GONE);
                        iVTime3.setVisibility(View.GONE);
                        tVPlayNum3.setVisibility(View.GONE);
                        tVCommitNum3.setVisibility(View.GONE);
                        tVVideo3.setVisibility(View.GONE);
                        iVicoP3.setVisibility(View.GONE);
                        iVicoC3.setVisibility(View.GONE);
                    }
                }
            }

            return v;
        }
    }

    // Checks the laid-out description and sets up the expand/collapse toggle when it exceeds three lines.
    private class DescriptionTask extends AsyncTask<Integer, Void, Integer> {
        private int[] buffer = new int[2];

        @Override
        protected Integer doInBackground(Integer... ints) {
            return calculate(ints);
        }

        @Override
        protected void onPostExecute(Integer result) {
            updateDescription(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected Integer calculate(Integer... ints) {
            return 1;
        }

        /**
         * The null check covers a task that finishes when no header with channel info has been
         * built; it works on whichever header views the fields point to at that moment.
         */
        protected void updateDescription(Integer result) {
            super.onPostExecute(result);

            if (descriptionView == null || moreButton == null)
                return;

            // More than three laid-out lines clamps the text to three lines and shows the toggle;
            // three or fewer keeps the toggle hidden.
            if (descriptionView.getLineCount() > 3) {
                moreButton.setVisibility(View.VISIBLE);

                descriptionView.setMaxLines(3);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(View v) {
                        // getMaxLines needs API level 16, hence the target annotation; the current
                        // limit of 3 marks the collapsed state, and 99 is used as the expanded
                        // limit.
                        if (descriptionView.getMaxLines() == 3) {
                            descriptionView.setMaxLines(99);
                            moreButton.setText("收缩简介");
                        } else {
                            descriptionView.setMaxLines(3);
                            moreButton.setText("展开简介");
                        }
                    }
                });
            } else {
                moreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only reachable from the header's subscribe listener, which is bound only while channelInfo
     * is non-null; the add-or-remove choice comes from the cached isSubscribe flag, not from the
     * server.
     */
    public void toggleSubscribe() {

        Map<String, String> options = new ArrayMap<String, String>();
        options.put("cid", channelId);
        // The map that is sent always passes through addCommonParams at least once, because of the
        // unconditional call on the next line.
        Map<String, String> extraOptions = (ViewHelper.isLoggedIn(activity)) ?
                YZMApplication.getInstance().addCommonParams(activity, options) : options;
        extraOptions = YZMApplication.getInstance().addCommonParams(activity, extraOptions);

        DataManager dataManager = YZMApplication.getManager();

        // On success, the flag is written as a string and the list is redrawn, so getView rebuilds
        // the header and its optInt check flips the button's label, background and color.
        if (channelInfo.optInt("isSubscribe") == 1) { //移除订阅
            dataManager.request(activity, RequestHelper.getBaseUrl(activity), "User/removeSubscribeChannel", extraOptions, null, null,
                    new ApiCallbacks.RequestCallback() {
                        @Override
                        public void requestReturn(Context context, JSONObject jsonResult) {

                            if (!YZMApplication.getInstance().handleErrorResponse(context, jsonResult)) {
                                try {
                                    // A JSONException is swallowed; the list is still redrawn
                                    // afterwards.
                                    channelInfo.put("isSubscribe", "0");
                                } catch (JSONException e) {
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        } else {
            // Same flow as removal, but it calls addSubscribeChannel and stores 1 on success.
            dataManager.request(activity, RequestHelper.getBaseUrl(activity), "User/addSubscribeChannel", extraOptions, null, null,
                    new ApiCallbacks.RequestCallback() {
                        @Override
                        public void requestReturn(Context context, JSONObject jsonResult) {

                            if (!YZMApplication.getInstance().handleErrorResponse(context, jsonResult)) {
                                try {
                                    channelInfo.put("isSubscribe", "1");
                                } catch (JSONException e) {
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Keeps the receiver in a field so onDestroy can unregister the same instance; it listens only
     * for the single action added here.
     */
    public void registerReceiver() {
        receiver = new ChannelReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnolia.video");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * The guard skips unregistering when registerReceiver was never called, for example if
     * initView did not run.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Reads the msg extra from each matching broadcast; all three recognised messages re-run
     * onRefresh, so the subscription state and the login-dependent parameters are fetched again,
     * and any other message is ignored.
     */
    class ChannelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String msg = bundle.getString("msg");

            if (msg.equals("loginOK")) {
                onRefresh();
            } else if (msg.equals("loginOut")) {
                onRefresh();
            } else if (msg.equals("userinfo")) {
                onRefresh();
            }
        }
    }

    /**
     * Unregisters so that the activity stops delivering broadcasts to a receiver belonging to a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }
}
