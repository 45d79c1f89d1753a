/*
 * Shows one video category as a list: it reads the category id and name from the launching intent,
 * asks the server for that category's video groups, and lists them under a channel header row.
 * onLoader sets up the list and adapter and then calls onRefresh. The request callback swaps in a
 * new videoGroups array and tells the adapter to redraw. The adapter builds every row from that
 * shared array and from typeId and typeName. Row 0 links to the channel list for this category,
 * and each later row shows one group's title and up to four of its videos.
 */
package com.selnolia.video.videotype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description:视频分类首页
 */

public class VideoTypeIndexActivity extends IGMBasicActivity implements XListView.IXListViewListener {
    /**
     * Filled from the "vtid" intent extra in onLoader; it is sent as the request parameter and
     * passed on by the header row's link.
     */
    private String typeId;  //id
    private String typeName;  //分类名称

    //视频相关
    private XListView videoListView;
    private VideoTypeAdapter adapter;
    /**
     * Stays null until the first accepted response, so the list shows no rows until then; each
     * accepted response replaces it with a new array.
     */
    private JSONArray videoGroups;

    @Override
    public int getLayout() {
        return R.layout.videotype_list_index_layout;
    }

    @Override
    public boolean isGestureBack() {
        return true;
    }

    /**
     * The adapter and list must be set up before onRefresh runs, because the request callback
     * calls into both of them.
     */
    @Override
    public void onLoader() {
        ViewHelper.setWindowMode(thisActivity, 1);
        typeId = thisActivity.getIntent().getStringExtra("vtid");
        typeName = thisActivity.getIntent().getStringExtra("vtname");
        adapter = new VideoTypeAdapter(thisActivity);
        videoListView = (XListView) thisActivity.findViewById(R.id.lVVideoTypeIndex);
        // Pull-to-load and pull-to-refresh start off; onRefresh later switches pull-to-load on.
        videoListView.setPullLoadEnable(false);
        videoListView.setAdapter(adapter);
        videoListView.setXListViewListener(this);
        videoListView.setPullRefreshEnable(false);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        // Triggers the only data request made when the page opens.
        this.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Once a refresh starts, pull-to-load is on, but onLoadMore only ends the footer's loading
        // state, so no further page is fetched.
        videoListView.setPullLoadEnable(true);
        Map<String, String> parameter = new ArrayMap<>();
        parameter.put("vtid", typeId);
        // Asks the "VideoType/getChoiceVideo" endpoint with the single parameter vtid; the result
        // comes back in the callback below.
        YZMApplication.getManager().request(
                thisActivity,
                RequestHelper.getBaseUrl(thisActivity),
                "VideoType/getChoiceVideo",
                parameter,
                null,
                null,
                new RequestCallback() {

                    @Override
                    public void requestReturn(Context context, JSONObject result) {
                        // The list is rebuilt only when handleErrorResponse returns false;
                        // otherwise the groups already on screen stay as they were.
                        if (!YZMApplication.getInstance().handleErrorResponse(context, result)) {
                            // A new array is built rather than added to, so a second response
                            // replaces the first instead of doubling the rows.
                            videoGroups = new JSONArray();
                            JSONArray array = result.optJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                videoGroups.put(array.optJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Both indicators are stopped on the error path and the success path
                        // alike, so neither is left spinning after a reply.
                        videoListView.stopRefresh();
                        videoListView.stopLoadMore();
                    }
                });

    }

    @Override
    public void onLoadMore() {
        videoListView.stopLoadMore();
    }

    /**
     * The ArrayAdapter's own item list is never used, and resource id 0 is never inflated; the row
     * count and row contents come only from the outer videoGroups field.
     */
    public class VideoTypeAdapter extends ArrayAdapter<Object> {
        public VideoTypeAdapter(Activity activity) {
            super(activity, 0);
        }

        @Override
        public int getCount() {
            // One extra row is counted for the channel header. For example, 3 groups give 4 rows:
            // position 0 is the header, and positions 1 to 3 show groups 0 to 2.
            return videoGroups == null ? 0 : videoGroups.length() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row holds another row's data, or the other layout (header or group), and
            // is filled only when built, so every row is built anew.
            convertView = null;
            if (convertView == null) {
                //获得载体
                if (position == 0) {
                    //频道列表
                    LayoutInflater inflater = (LayoutInflater) thisActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Position 0 always gets the channel header layout, even when the server
                    // returned no groups, since getCount is then 1.
                    convertView = inflater.inflate(R.layout.general_cell_channel_horizontal, null);
                    TextView tVTitle = (TextView) convertView.findViewById(R.id.tVTitle);
                    TextView tVDescribe = (TextView) convertView.findViewById(R.id.tVDescribe);
                    // The title is the category name from the intent followed by a fixed phrase.
                    tVTitle.setText(typeName + "值得订阅的有趣频道");
                    tVDescribe.setText("更多频道 >");
                    tVDescribe.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // The header link opens the channel list for the category this page
                            // was opened with.
                            intent.putExtra("vtid", typeId);
                            intent.setClass(thisActivity, VideoTypeChannelListActivity.class);
                            thisActivity.startActivity(intent);
                        }
                    });
                } else {
                    LayoutInflater inflater = (LayoutInflater) thisActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.general_cell_video_group2, null);
                    //组合视频
                    TextView tVTitle = (TextView) convertView.findViewById(R.id.tVTitle);
                    TextView tVDescribe = (TextView) convertView.findViewById(R.id.tVDescribe);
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
                    //填写数据
                    final JSONObject group = videoGroups.optJSONObject(position - 1);
                    final JSONArray videoArray = group.optJSONArray("videoArr");
                    tVDescribe.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            // Each group's link passes that group's own "vtid", not the page's
                            // typeId, so it opens the channel list for the group.
                            intent.putExtra("vtid", group.optString("vtid"));
                            intent.setClass(thisActivity, VideoTypeChannelListActivity.class);
                            thisActivity.startActivity(intent);
                        }
                    });
                    tVTitle.setText(group.optString("vtname"));
                    tVDescribe.setText("更多视频 >");
                    // The layout has four fixed video slots, and each one is filled only if the
                    // group has that many videos. With 2 videos, slots 0 and 1 are filled and
                    // slots 2 and 3 keep what the layout shows by default. Videos past the fourth
                    // are not shown.
                    if (videoArray.length() > 0) {
                        JSONObject video = videoArray.optJSONObject(0);
                        ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg0, null, thisActivity);
                        // The "videotime" value is read as an int and passed through
                        // AppUtils.formatDuration before it is shown.
                        iVTime0.setText(AppUtils.formatDuration(video.optInt("videotime")));
                        tVPlayNum0.setText(video.optString("playnum"));
                        tVCommitNum0.setText(video.optString("commentnum"));
                        tVVideo0.setText(video.optString("title"));
                    }
                    if (videoArray.length() > 1) {
                        JSONObject video = videoArray.optJSONObject(1);
                        ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg1, null, thisActivity);
                        iVTime1.setText(AppUtils.formatDuration(video.optInt("videotime")));
                        tVPlayNum1.setText(video.optString("playnum"));
                        tVCommitNum1.setText(video.optString("commentnum"));
                        tVVideo1.setText(video.optString("title"));
                    }
                    if (videoArray.length() > 2) {
                        JSONObject video = videoArray.optJSONObject(2);
                        ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg2, null, thisActivity);
                        iVTime2.setText(AppUtils.formatDuration(video.optInt("videotime")));
                        tVPlayNum2.setText(video.optString("playnum"));
                        tVCommitNum2.setText(video.optString("commentnum"));
                        tVVideo2.setText(video.optString("title"));
                    }
                    if (videoArray.length() > 3) {
                        JSONObject video = videoArray.optJSONObject(3);
                        ViewHelper.loadImage(video.optString("imgurl"), iVVideoImg3, null, thisActivity);
                        iVTime3.setText(AppUtils.formatDuration(video.optInt("videotime")));
                        tVPlayNum3.setText(video.optString("playnum"));
                        tVCommitNum3.setText(video.optString("commentnum"));
                        tVVideo3.setText(video.optString("title"));
                    }
                }
            }
            return convertView;
        }

    }

}
