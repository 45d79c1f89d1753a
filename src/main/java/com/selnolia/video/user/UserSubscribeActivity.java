/*
 * Shows the user's subscribed channels in a paged XListView. All screen state lives in allList:
 * onRefresh replaces it with page 0, onLoadMore appends the next page, and unsubscribe removes a
 * channel once the server confirms. The adapter, the item click handler and unsubscribe all read
 * allList directly, so each change is followed by notifyDataSetChanged. A tap on a row opens the
 * channel screen with its cid, and the icon in a row removes the subscription.
 */
package com.selnolia.video.user;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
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
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.channel.ChannelFrameMainActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSubscribeActivity extends IGMBasicActivity implements XListView.IXListViewListener {
    private XListView listView;
    private SubscribeAdapter adapter;
    /**
     * The page index sent as "page", with 0 as the first page. Refresh resets it to 0, and
     * load-more raises it before its request and lowers it again on error.
     */
    private int page = 0;

    /**
     * Stays null until the first successful response; getCount treats null as an empty list.
     */
    private JSONArray allList;

    @Override
    public int getLayout() {
        return R.layout.user_subscribe_layout;
    }

    @Override
    public int getStatusBarColor() {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    public void onLoader() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        Button backButton = (Button) thisActivity.findViewById(R.id.bBack);
        TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.finish();
            }
        });
        titleView.setText("我的订阅");

        adapter = new SubscribeAdapter(this.thisActivity);
        listView = (XListView) thisActivity.findViewById(R.id.listView);
        // Load-more starts off here and is turned on by onRefresh, which runs at the end of
        // onLoader.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The row id, not i, is used as the index into allList, and the channel's cid is
                // passed on as the "cid" extra.
                String cid = allList.optJSONObject((int)id).optString("cid");
                Intent intent = new Intent();
                intent.putExtra("cid", cid);
                intent.setClass(thisActivity, ChannelFrameMainActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        this.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Each refresh turns load-more back on, so a pull to load the next page is possible again
        // after the list restarts at page 0.
        listView.setPullLoadEnable(true);
        page = 0;
        Map params = new ArrayMap<String, String>();
        params.put("page", "" + page);
        // The number of rows per page comes from getPageSize, for both refresh and load-more.
        params.put("row", YZMApplication.getInstance().getPageSize());

        // addCommonParams returns the map that is actually sent, so the reassignment is needed.
        params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this),
                "User/getChannelSubscribe", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject jsonObject) {
                boolean error = YZMApplication.getInstance().handleErrorResponse(context, jsonObject);
                if (!error) {
                    // A new array replaces the old one only on success. If a refresh fails after
                    // 20 rows were loaded, those 20 rows stay on screen.
                    allList = new JSONArray();

                    JSONArray list = jsonObject.optJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        allList.put(list.optJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                }

                // Both indicators stop whatever the outcome, so the list never stays in its
                // loading state.
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }

    @Override
    public void onLoadMore() {
        page++;

        Map params = new ArrayMap<String, String>();
        params.put("page", "" + page);
        params.put("row", YZMApplication.getInstance().getPageSize());
        params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this),
                "User/getChannelSubscribe", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject jsonObject) {

                // Here the indicators stop before the outcome is checked; the list is updated
                // afterwards.
                listView.stopRefresh();
                listView.stopLoadMore();

                boolean error = YZMApplication.getInstance().handleErrorResponse(context, jsonObject);
                if (!error) {
                    // Covers a load-more answer that arrives before any refresh has succeeded.
                    if (allList == null) allList = new JSONArray();

                    JSONArray list = jsonObject.optJSONArray("list");
                    // Rows are appended in the server's order. For example, 10 rows already shown
                    // plus a page of 10 gives 20.
                    for (int i = 0; i < list.length(); i++) {
                        allList.put(list.optJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // The failed page is asked for again by the next load-more.
                    page--;
                }
            }
        });
    }

    /**
     * position is the allList index at click time. The row with its cid is removed once the
     * server confirms, wherever rows have moved to by then.
     */
    public void unsubscribe(final int position) {
        // The cid is taken now, at click time, because the row at this position may change before
        // the reply arrives.
        final String cid = allList.optJSONObject(position).optString("cid");

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cid", cid);

        params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this),
                "User/removeSubscribeChannel", params, null, null, new ApiCallbacks.RequestCallback() {
            // JSONArray.remove needs API 19
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void requestReturn(Context context, JSONObject jsonObject) {
                boolean error = YZMApplication.getInstance().handleErrorResponse(context, jsonObject);
                if (!error) {
                    // Only the first row with a matching cid is removed, and the loop stops there.
                    for (int i = 0; i < allList.length(); i++) {
                        if (cid.equals(allList.optJSONObject(i).optString("cid"))) {
                            allList.remove(i);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    public class SubscribeAdapter extends ArrayAdapter<Object> {

        public SubscribeAdapter(Activity activity) {
            super(activity, 0);
        }

        @Override
        public int getCount() {
            // Returns the length of the shared array, so the adapter's own storage, which is never
            // filled, plays no part.
            return allList == null ? 0 : allList.length();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new row and ignores the recycled view, so the fields and the
            // click listener are bound again each time.
            View itemView = inflater.inflate(R.layout.general_subscribe_cell, null);
            MyCircleImageView channelView = (MyCircleImageView) itemView.findViewById(R.id.iVChannel);
            TextView titleView = (TextView) itemView.findViewById(R.id.tVVideoTitle);
            TextView msg1View = (TextView)itemView.findViewById(R.id.tVMsg1);
            TextView msg2View = (TextView)itemView.findViewById(R.id.tVMsg2);
            ImageView subscribeView = (ImageView) itemView.findViewById(R.id.iVSubscribe);

            JSONObject json = allList.optJSONObject(position);
            ViewHelper.loadImage(json.optString("imgurl"), channelView, null, thisActivity);
            titleView.setText(json.optString("title"));
            // The first message line joins the channel's video count and total play count.
            msg1View.setText("视频总数：" + json.optString("videonum") + "  总播放：" + json.optString("playnum"));
            msg2View.setText(json.optString("description"));

            subscribeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position of this binding; unsubscribe turns it into a cid
                    // straight away.
                    unsubscribe(position);
                }
            });

            return itemView;
        }

    }

    @Override
    public boolean isGestureBack() {
        // Gesture back is allowed on this screen.
        return true;
    }
}
