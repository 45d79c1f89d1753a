/*
 * Shows one channel's videos in a paged XListView, two videos to a row. initView wires up the list
 * and calls onRefresh. onRefresh asks "Channel/getVideoList" for page 0 and replaces the shared
 * videos array, and onLoadMore asks for the next page and appends to it. VideoAdapter reads videos
 * directly instead of using its own ArrayAdapter storage, so every successful response ends with
 * notifyDataSetChanged to redraw the rows. Both requests send the static channelId as "cid".
 */
package com.selnolia.video.channel;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道视频列表
 * 
 */
public class ChannelListFragment extends IGMBasicFragment implements XListView.IXListViewListener {
  private XListView    videoList;
  private VideoAdapter adapter;
  private JSONArray    videos;
  /**
   * Page index of the last request sent. onRefresh resets it to 0, and onLoadMore advances it
   * before sending (and steps it back when that page fails), so the first load-more after a
   * refresh asks for page 1.
   */
  private int          page          = 0;

  /**
   * Static, so every instance of this fragment shares one value. Whatever it holds when a request
   * is built is what gets sent as "cid".
   */
  public static String channelId;

  @Override
  public int getLayoutId() {
    return R.layout.channel_list_layout;
  }

  @Override
  public FragmentActivity getParentActivity() {
    // Returns no parent activity; the code here uses the inherited activity field for views,
    // requests and intents.
    return null;
  }

  @Override
  public void initView() {
    adapter = new VideoAdapter(activity);
    videoList = (XListView) activity.findViewById(R.id.lVChannelVideo);
    // Load-more stays off until onRefresh turns it on, so a load-more cannot fire before the first
    // page request is sent.
    videoList.setPullLoadEnable(false);
    videoList.setAdapter(adapter);
    videoList.setXListViewListener(this);
    // With pull-refresh off, the list's own gesture never calls onRefresh; here it runs from
    // initView only.
    videoList.setPullRefreshEnable(false);
    videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });

    // Starts the first load, so the list fills without any user gesture.
    onRefresh();
  }

  @Override
  public void onRefresh() {
    page = 0;
    // Turned back on at every refresh, so a fresh page 0 can always be followed by further pages.
    videoList.setPullLoadEnable(true);
    Map<String, String> params = new ArrayMap<String, String>();
    params.put("cid", channelId);
    params.put("page", page + "");
    params.put("row", YZMApplication.getInstance().getPageSize());
    YZMApplication.getManager().request(activity, RequestHelper.getBaseUrl(activity), "Channel/getVideoList", params, null, null, new RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject json) {
              // The body runs only when handleErrorResponse returns false. On an error response,
              // videos keeps whatever it held before.
              if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                // A new array, not an append, so a refresh drops every page that onLoadMore added
                // earlier.
                videos = new JSONArray();
                JSONArray array = json.optJSONArray("list");
                for (int i = 0; i < array.length(); i++){
                  videos.put(array.optJSONObject(i));
                }
                adapter.notifyDataSetChanged();
              }
              // Both indicators are stopped whether or not the request succeeded, so the list
              // never stays in a loading state.
              videoList.stopRefresh();
              videoList.stopLoadMore();
            }
          });
  }

  @Override
  public void onLoadMore() {
    page++;
    Map<String, String> params = new ArrayMap<String, String>();
    params.put("cid", channelId);
    params.put("page", page + "");
    params.put("row", YZMApplication.getInstance().getPageSize());
    YZMApplication.getManager().request(activity, RequestHelper.getBaseUrl(activity), "Channel/getVideoList", params, null, null, new RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject json) {
              if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                // videos is still null if no refresh has succeeded yet, so the first successful
                // page starts the array here.
                if (videos == null) {
                  videos = new JSONArray();
                }
                JSONArray array = json.optJSONArray("list");
                for (int i = 0; i < array.length(); i++){
                  // Appends to the array built by onRefresh (or above, before any refresh
                  // succeeded), so pages accumulate in request order.
                  videos.put(array.optJSONObject(i));
                }
                adapter.notifyDataSetChanged();
              } else {
                // The page was not loaded, so the next load-more asks for it again.
                page--;
              }
              videoList.stopRefresh();
              videoList.stopLoadMore();
            }
          });
  }

  /**
   * Built with resource 0 and never given items through add. getCount and getView are overridden
   * to read the outer videos array instead.
   */
  public class VideoAdapter extends ArrayAdapter<Object> {
    public VideoAdapter(Activity context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
      // A fresh view is inflated on every call and oldView is ignored, so views hidden for an
      // earlier row never carry over to the next one.
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.general_cell_video_group3, null);
      RelativeLayout rLSection = (RelativeLayout) view.findViewById(R.id.rLSection);
      ImageView iVVideoImg0 = (ImageView) view.findViewById(R.id.iVVideoImg0);
      TextView iVTime0 = (TextView) view.findViewById(R.id.iVTime0);
      TextView tVPlayNum0 = (TextView) view.findViewById(R.id.tVPlayNum0);
      TextView tVCommitNum0 = (TextView) view.findViewById(R.id.tVCommitNum0);
      TextView tVVideo0 = (TextView) view.findViewById(R.id.tVVideo0);
      LinearLayout lLR0 = (LinearLayout) view.findViewById(R.id.lLR0);
      ImageView iVVideoImg1 = (ImageView) view.findViewById(R.id.iVVideoImg1);
      TextView iVTime1 = (TextView) view.findViewById(R.id.iVTime1);
      TextView tVPlayNum1 = (TextView) view.findViewById(R.id.tVPlayNum1);
      TextView tVCommitNum1 = (TextView) view.findViewById(R.id.tVCommitNum1);
      TextView tVVideo1 = (TextView) view.findViewById(R.id.tVVideo1);
      LinearLayout lLR1 = (LinearLayout) view.findViewById(R.id.lLR1);
      ImageView iVicoP1 = (ImageView) view.findViewById(R.id.iVicoP1);
      ImageView iVicoC1 = (ImageView) view.findViewById(R.id.iVicoC1);

      // Only the first row keeps its section header, so it appears once, at the top of the list.
      if (position != 0)
        rLSection.setVisibility(View.GONE);

      // Each row shows two videos
      final JSONObject item = videos.optJSONObject(position * 2);
      // Row p shows videos 2p and 2p+1; for example, row 2 shows indices 4 and 5.
      ViewHelper.loadImage(item.optString("imgurl"), iVVideoImg0, null, activity);
      iVTime0.setText(AppUtils.formatDuration(item.optInt("videotime")));
      tVPlayNum0.setText(item.optString("playnum"));
      tVCommitNum0.setText(item.optString("commentnum"));
      tVVideo0.setText(item.optString("title"));
      lLR0.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String vid = item.optString("vid");
          Intent intent = new Intent();
          intent.putExtra("vid", vid);
          intent.setClass(activity, VideoInfoActivity.class);
          activity.startActivity(intent);
        }
      });

      // On the last row of an odd-length list, this index lies past the end and optJSONObject
      // returns null. For example, with 5 videos, row 2 asks for index 5.
      final JSONObject item1 = videos.optJSONObject(position * 2 + 1);
      if (item1 != null) {
        ViewHelper.loadImage(item1.optString("imgurl"), iVVideoImg1, null, activity);
        iVTime1.setText(AppUtils.formatDuration(item1.optInt("videotime")));
        tVPlayNum1.setText(item1.optString("playnum"));
        tVCommitNum1.setText(item1.optString("commentnum"));
        tVVideo1.setText(item1.optString("title"));
        lLR1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String vid = item1.optString("vid");
            Intent intent = new Intent();
            intent.putExtra("vid", vid);
            intent.setClass(activity, VideoInfoActivity.class);
            activity.startActivity(intent);
          }
        });
      } else {
        // Hides every view of the right-hand video. Because each row is freshly inflated, the
        // other branch never has to make them visible again.
        iVVideoImg1.setVisibility(View.GONE);
        iVTime1.setVisibility(View.GONE);
        tVPlayNum1.setVisibility(View.GONE);
        tVCommitNum1.setVisibility(View.GONE);
        tVVideo1.setVisibility(View.GONE);
        iVicoP1.setVisibility(View.GONE);
        iVicoC1.setVisibility(View.GONE);
      }
      return view;
    }

    @Override
    public int getCount() {
      // Rows are half the video count, rounded up: 5 videos give 5/2+1 = 3 rows, and 4 give 2.
      // Before any page has loaded, the count is 0.
      if (videos == null) {
        return 0;
      } else {
        if (videos.length() % 2 != 0)
          return videos.length() / 2 + 1;
        else
          return videos.length() / 2;
      }
    }
  }
}
