/*
 * Paged list of system messages loaded from User/getSystemMessageList. onRefresh resets page to 0
 * and replaces messages with the first page. onLoadMore moves page forward and appends the next
 * page to the same array, stepping back if the response is an error. Each request sends page and
 * row (the application's page size) plus common parameters added by the application object.
 * MessageAdapter reads messages directly, in server order, and tapping a row opens
 * UserMessageInfoActivity with that row's smid.
 */
package com.selnolia.video.user;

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
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageActivity extends IGMBasicActivity implements XListView.IXListViewListener {

    private MessageAdapter adapter;
    private XListView listView;
    /**
     * Null until the first successful response. The adapter, the tap handler and both loaders
     * share this one array.
     */
    private JSONArray messages;
    /**
     * Zero-based index of the last page requested.
     */
    private int page = 0;

    @Override
    public int getLayout() {
        return R.layout.user_message_layout;
    }

    @Override
    public int getStatusBarColor() {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    public void onLoader() {
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        tVVideoTitle.setText("信息圈");

        adapter = new MessageAdapter(thisActivity);

        listView = (XListView) thisActivity.findViewById(R.id.listView);
        // Stays off until onRefresh turns it on, so pull-up is not offered before the first
        // request.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ArrayAdapter id equals the row's position, and rows appear in server order,
                // so it indexes messages directly.
                String smid = messages.optJSONObject((int)id).optString("smid");
                Intent intent = new Intent();
                intent.putExtra("smid", smid);
                intent.setClass(thisActivity, UserMessageInfoActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        onRefresh();
    }


    @Override
    public void onRefresh(){

        // Turns paging on when a refresh starts.
        listView.setPullLoadEnable(true);

        // Paging restarts from the first page. For example, after pages 0 to 2 have loaded, a
        // refresh asks for page 0 again and the next load-more asks for page 1.
        page = 0;

        Map params = new ArrayMap<>();
        params.put("page", "" + page);
        params.put("row", YZMApplication.getInstance().getPageSize());

        // The map that addCommonParams returns is the one sent, so it replaces params.
        params = YZMApplication.getInstance().addCommonParams(thisActivity, params);

        YZMApplication.getManager().request(this,
                RequestHelper.getBaseUrl(this),
                "User/getSystemMessageList", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject data) {
                        if (!YZMApplication.getInstance().handleErrorResponse(context, data)) {

                            // A new array drops all earlier pages. On an error this branch is
                            // skipped and the old list stays on screen.
                            messages = new JSONArray();
                            JSONArray items = data.optJSONArray("list");
                            for (int i = 0; i < items.length(); i++) {
                                messages.put(items.optJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Indicators end whether or not the response was an error.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                });
    }

    @Override
    public void onLoadMore() {

        // The page number moves forward before the request. From page 0 this asks for page 1.
        page++;

        Map params = new ArrayMap<>();
        params.put("page", "" + page);
        params.put("row", YZMApplication.getInstance().getPageSize());

        params = YZMApplication.getInstance().addCommonParams(thisActivity, params);

        YZMApplication.getManager().request(this,
                RequestHelper.getBaseUrl(this),
                "User/getSystemMessageList", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject data) {

                        // Indicators end first so the footer settles whatever the response holds.
                        listView.stopRefresh();
                        listView.stopLoadMore();

                        if (!YZMApplication.getInstance().handleErrorResponse(context, data)) {

                            // Covers a load-more that finishes before any refresh has succeeded.
                            if (messages == null) {
                                messages = new JSONArray();
                            }

                            JSONArray items = data.optJSONArray("list");
                            for (int i = 0; i < items.length(); i++) {
                                // Appends after the rows already shown, so positions and ids of
                                // earlier rows stay the same.
                                messages.put(items.optJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // The failed page is asked for again by the next load-more.
                            page--;
                        }
                    }
                });
    }

    @Override
    public boolean isGestureBack() {
        return true;
    }

    /* 下面为内部类 */
    public class MessageAdapter extends ArrayAdapter<Object> {

        /**
         * Resource 0 is never used for inflation, because getView inflates its own cell layout.
         * The row count comes from the getCount override.
         */
        public MessageAdapter(Activity activity) {
            super(activity, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a fresh row is inflated; a recycled one just gets its text replaced.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.general_message_cell, null);
            }

            TextView tVTtile = (TextView) convertView
                    .findViewById(R.id.tVTtile);
            TextView tVDescribe = (TextView) convertView
                    .findViewById(R.id.tVDescribe);
            TextView tVTime = (TextView) convertView
                    .findViewById(R.id.tVTime);

            // Row position maps one-to-one onto messages, with no reordering.
            JSONObject data = messages.optJSONObject(position);

            tVTtile.setText(data.optString("title"));
            tVDescribe.setText(data.optString("describe"));
            tVTime.setText(data.optString("createtime"));
            return convertView;
        }

        @Override
        public int getCount() {
            // Zero rows until the first successful response.
            return messages == null ? 0 : messages.length();
        }
    }
}
