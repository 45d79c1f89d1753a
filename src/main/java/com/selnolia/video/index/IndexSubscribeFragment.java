/*
 * Shows the signed-in user's subscribed-video feed as a pull-to-refresh list, opening a video's
 * detail screen when a row is tapped. The last first page is kept in local storage, so rows from
 * the previous session show at once while onRefresh asks the server for page 0 again. onRefresh
 * replaces the shared subscribes array and lights a dot on the main screen's subscribe button when
 * a video was not among the earlier rows; onLoadMore appends later pages to the same array. A
 * broadcast receiver refreshes the feed after login, logout or user-info changes and is released
 * in onDestroy.
 */
package com.selnolia.video.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexSubscribeFragment extends IGMBasicFragment implements XListView.IXListViewListener {
    /**
     * Rows the list shows, shared by the adapter, the click handler and both request callbacks;
     * null until the cache or a response fills it.
     */
    private JSONArray subscribes;
    private SubscribeAdapter adapter;
    private XListView listView;
    private LocalStorage cache;
    /**
     * Zero-based page index sent to the server; onRefresh resets it and onLoadMore steps it before
     * each request.
     */
    private int page = 0;
    private SubscribeReceiver receiver;
    private RelativeLayout emptyView;
    @Override
    public int getLayoutId() {
        return R.layout.subscribe_index_layout;
    }

    @Override
    public FragmentActivity getParentActivity() {
        return FrameMainActivity.instance;
    }

    @Override
    public void initView() {
        // The adapter's getCount shows or hides this view each time the list asks for its size.
        emptyView = (RelativeLayout)activity.findViewById(R.id.rLVNoSubscribe);
        adapter = new SubscribeAdapter(activity);
        listView = (XListView)activity.findViewById(R.id.sublistView);
        // Load-more stays off until onRefresh turns it on as it starts its request.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is used as the index into subscribes; ArrayAdapter reports an item's
                // adapter position as its id, so it points at the data row even when the list adds
                // rows above the adapter's.
                JSONObject vObj = subscribes.optJSONObject((int) id);
                String vid = vObj.optString("vid");
                Intent intent = new Intent();
                intent.putExtra("vid", vid);
                intent.setClass(activity, VideoInfoActivity.class);
                activity.startActivity(intent);
            }
        });
        cache = new LocalStorage(activity);
        // The cached rows are loaded before onRefresh, so its callback can tell which videos are
        // new against what the user last saw.
        subscribes = cache.loadArray("Subscribe");
        onRefresh();
        // Registered once here; onDestroy unregisters it.
        registerReceiver();
    }

    @Override
    public void onRefresh() {
        listView.setPullLoadEnable(true);
        page = 0;
        Map<String, String> params = new ArrayMap<>();
        params.put("page", page+"");
        params.put("row", YZMApplication.getInstance().getPageSize());
        Map<String, String> requestParams = YZMApplication.getInstance().addCommonParams(activity,params);
        YZMApplication
                .getManager()
                .request(activity, RequestHelper.getBaseUrl(activity),"Index/getSubscribeVideoList",requestParams, null, null,
                        new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jObjResponse) {
                        // Only 0 and 2 are handled; any other code leaves the rows as they were
                        // and just stops the spinners below.
                        int err = jObjResponse.optInt("err");
                        switch (err) {
                            case 0:
                                // A fresh array replaces the old one, so a refresh never keeps
                                // rows from earlier pages. A video the old rows lack shows the
                                // new-video dot.
                                JSONArray shown = subscribes;
                                subscribes = new JSONArray();
                                JSONArray newSubscribes = jObjResponse.optJSONArray("list");
                                for (int i = 0 ; i < newSubscribes.length(); i++){
                                    subscribes.put(newSubscribes.optJSONObject(i));
                                    boolean seen = false;
                                    // With earlier vids 5 and 7 and a response of 7 and 9, vid 9
                                    // finds no match and lights the dot; with no earlier rows
                                    // (shown is null) any row in the response lights it.
                                    for (int j = 0; shown != null && j < shown.length(); j++){
                                        if (newSubscribes.optJSONObject(i).optInt("vid") ==shown.optJSONObject(j).optInt("vid")){
                                            seen = true;
                                        }
                                    }
                                    if (!seen){
                                        FrameMainActivity.instance.subscribeButton.showCircle();
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Only a refresh stores the rows, so the cache holds the first
                                // page and not pages added by load-more.
                                cache.saveArray(subscribes,"Subscribe");
                                break;
                            case 2:
                                // Error 2 ends the stored login; the list keeps its rows.
                                YZMApplication.getInstance().clearLoginInfo(context);
                                break;
                        }
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                });
    }

    @Override
    public void onLoadMore() {
        // Stepped before the request so the page number is sent; example: after a refresh at 0 the
        // first load asks for page 1.
        page++;
        Map<String, String> params = new ArrayMap<>();
        params.put("page", page+"");
        params.put("row", YZMApplication.getInstance().getPageSize());
        Map<String, String>  requestParams = YZMApplication.getInstance().addCommonParams(activity,params);
        YZMApplication
                .getManager()
                .request(activity, RequestHelper.getBaseUrl(activity),"Index/getSubscribeVideoList",requestParams, null, null,
                        new ApiCallbacks.RequestCallback(){
                    @Override
                    public void requestReturn(Context context, JSONObject jObjResponse) {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        int err = jObjResponse.optInt("err");
                        // A failed page is asked for again by the next load.
                        if (err != 0)
                            page--;
                        switch (err){
                            case 0:
                                // Subscribes can still be null here when nothing was cached and no
                                // refresh has succeeded yet.
                                if(subscribes == null)
                                    subscribes = new JSONArray();
                                JSONArray newSubscribes = jObjResponse.optJSONArray("list");
                                for(int i=0; i < newSubscribes.length(); i++){
                                    subscribes.put(newSubscribes.optJSONObject(i));
                                }
                                // Appended rows are shown but not written to the cache.
                                adapter.notifyDataSetChanged();
                                break;
                            case 2:
                                YZMApplication.getInstance().clearLoginInfo(context);
                                break;
                        }
                    }

                });

    }
    /**
     * Refreshes the feed for the login-related messages sent on the app's shared broadcast action.
     */
    class SubscribeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three messages carried in the "msg" extra all lead to the same refresh; any
            // other message is ignored.
            if(intent.getExtras().getString("msg").equals("loginOK"))
                onRefresh();
            else if(intent.getExtras().getString("msg").equals("loginOut"))
                onRefresh();
            else if(intent.getExtras().getString("msg").equals("userinfo"))
                onRefresh();
        }
    }
    public void registerReceiver(){
        receiver = new SubscribeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnolia.video");
        // Listens on the action the app uses for its internal messages; the kind of message is
        // read from the extra in onReceive.
        activity.registerReceiver(receiver,filter);
    }
    public void unregisterReceiver(){
        // Receiver is only set by registerReceiver, so the check skips unregistering when that
        // never ran.
        if(receiver != null)
            activity.unregisterReceiver(receiver);
    }
    /**
     * Built with no items of its own; getCount and getView read the fragment's subscribes array
     * instead.
     */
    public class SubscribeAdapter extends ArrayAdapter<Object>{
        public SubscribeAdapter(Activity context){
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused.
            View rowView = inflater.inflate(R.layout.subscribe_item_cell, null);
            ImageView videoImg = (ImageView)rowView.findViewById(R.id.iVVideoImg);
            MyCircleImageView channelImg = (MyCircleImageView)rowView.findViewById(R.id.iVChannel);
            TextView videoTitle = (TextView)rowView.findViewById(R.id.tVVideoTitle);
            TextView channelTitle = (TextView)rowView.findViewById(R.id.tVChannelTitle);
            JSONObject obj = subscribes.optJSONObject(position);
            String imgurl = obj.optString("imgurl");
            String cImgUrl = obj.optString("cimgurl");
            ViewHelper.loadImage(imgurl, videoImg, null, activity);
            ViewHelper.loadImage(cImgUrl, channelImg, null, activity);
            videoTitle.setText(obj.optString("title"));
            // The second line joins the channel title, a fixed label and createtime.
            channelTitle.setText(obj.optString("ctitle")+" 发表于："+obj.optString("createtime"));
            return rowView;
        }
        @Override
        public int getCount(){
            // An absent array shows the empty view; an array of length zero returns 0 but leaves
            // the empty view hidden.
            if(subscribes == null){
                emptyView.setVisibility(View.VISIBLE);
                return 0;
            }else {
                emptyView.setVisibility(View.GONE);
                return subscribes.length();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initView.
        unregisterReceiver();
    }
}
