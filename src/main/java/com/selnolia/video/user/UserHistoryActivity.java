/*
 * Shows the locally stored video play history in a pull-to-refresh list, newest entry first.
 * onLoader sets up the back button, title, adapter and row taps, then calls onRefresh. onRefresh
 * reloads the whole "VideoHistory" array from LocalStorage into the shared history field and tells
 * the adapter to redraw. The adapter keeps no items of its own: getCount and getView read history
 * directly by reversed index, and the tap handler reverses the index the same way before opening
 * VideoInfoActivity with the entry's vid.
 */
package com.selnolia.video.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.player.VideoInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHistoryActivity extends IGMBasicActivity implements XListView.IXListViewListener {

    private HistoryAdapter adapter;
    private XListView listView;
    /**
     * Entries in stored order, oldest first. It is null until the first onRefresh, and it is
     * replaced on every refresh. The adapter and the tap handler both read it.
     */
    private JSONArray history;
    private int pageIndex = 0;

    @Override
    public int getLayout() {
        return R.layout.user_favorite_layout;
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

        tVVideoTitle.setText("播放历史");

        adapter = new HistoryAdapter(this.thisActivity);

        listView = (XListView) thisActivity.findViewById(R.id.listView);
        // Paging is off because onRefresh loads the whole history in one step.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the id is the row's adapter position, so it undoes the
                // newest-first display order. For example, with 5 entries, tapping row 0 reads
                // index 5 - 0 - 1 = 4, the newest entry.
                String vid = history.optJSONObject(history.length() - (int)id - 1).optString("vid");
                Intent intent = new Intent();
                intent.putExtra("vid", vid);
                intent.setClass(thisActivity, VideoInfoActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        // Fills the list as soon as the screen opens.
        onRefresh();
    }


    @Override
    public void onRefresh(){

        // Each refresh reads the full array again, so entries added while this screen was away
        // show up after a pull.
        LocalStorage localStorage = new LocalStorage(thisActivity);
        history = localStorage.loadArray("VideoHistory");
        adapter.notifyDataSetChanged();
        // Ends both header and footer indicators so the pull gesture does not stay in its loading
        // state.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onLoadMore() {
        // Nothing more to page in; this only ends any loading indicator the list started.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public boolean isGestureBack() {
        return true;
    }

    /* 下面为内部类 */
    public class HistoryAdapter extends ArrayAdapter<Object> {

        /**
         * Resource 0 is never used for inflation, because getView inflates its own cell layout.
         * The row count comes from the getCount override, not from ArrayAdapter's own list.
         */
        public HistoryAdapter(Activity activity) {
            super(activity, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is, and only its field values are overwritten below.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.general_video_cell, null);
            }

            ImageView iVVideo = (ImageView) convertView
                    .findViewById(R.id.iVVideo);
            TextView tVTime = (TextView) convertView
                    .findViewById(R.id.tVTime);
            TextView tVVideoTitle = (TextView) convertView
                    .findViewById(R.id.tVVideoTitle);
            TextView tVChannel = (TextView) convertView
                    .findViewById(R.id.tVChannel);
            TextView tVPlaynum = (TextView) convertView
                    .findViewById(R.id.tVPlaynum);

            // History is stored oldest first, so show it in reverse
            JSONObject data = history.optJSONObject(
                    history.length() - position - 1);

            ViewHelper.loadImage(data.optString("imgurl"),
                    iVVideo, null, thisActivity);
            // A missing videotime reads as 0 and is formatted by AppUtils.formatDuration.
            tVTime.setText(AppUtils.formatDuration(
                    data.optInt("videotime")));
            tVVideoTitle.setText(
                    data.optString("title"));
            tVChannel.setText(
                    data.optString("ctitle"));
            // optString gives an empty string for a missing field, so such a row shows only the
            // labels.
            tVPlaynum.setText(data.optString("playnum") +
                    "播放 · " + data.optString("commentnum") + "评论");
            return convertView;
        }

        @Override
        public int getCount() {
            // Before the first refresh, or if the load returns null, the list has no rows.
            return history == null ? 0 : history.length();
        }
    }
}
