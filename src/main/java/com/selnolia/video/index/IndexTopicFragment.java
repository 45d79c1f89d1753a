/*
 * Runs the topic tab: a list of user posts with up to three images each, three trending-keyword
 * links, a search button and several entry points for writing a post. onRefresh clears the shared
 * topics and keywords arrays, then sends two independent requests, one for the keywords and one
 * for page 0 of the topics; onLoadMore appends the next page to the same topics array. The adapter
 * draws each post and wires its thumbnails to a full-screen image overlay owned by the fragment. A
 * broadcast receiver registered in initView refreshes the list when a post is committed, and it is
 * unregistered in onDestroyView.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.data.manager.DataManager;
import com.selnolia.library.AppUtils;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.search.SearchIndexActivity;
import com.selnolia.video.topic.TopicInfoActivity;
import com.selnolia.video.topic.TopicSendActivity;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topic list fragment; initView must run before onRefresh or onLoadMore, since both use the
 * adapter, list view and activity set up there.
 */
public class IndexTopicFragment extends IGMBasicFragment implements XListView.IXListViewListener {

    private TopicAdapter adapter;
    /**
     * Posts shown in the list; refresh replaces it with an empty array and both list callbacks
     * append to it.
     */
    private JSONArray topics;
    /**
     * Trending keywords from the latest response; the chip click handlers read it again at click
     * time by index 0, 1 or 2.
     */
    private JSONArray keywords;
    private XListView listView;
    /**
     * Zero-based page sent to Topic/lists; onLoadMore steps it up and steps it back on an error.
     */
    private int page = 0;
    private TopicReceiver receiver;
    /**
     * Full-screen image overlay shared with the adapter's thumbnail handlers, which make it
     * visible.
     */
    private RelativeLayout bigImageLayout;
    private ImageView bigImage;

    @Override
    public int getLayoutId() {
        return R.layout.topic_index_layout;
    }

    @Override
    public FragmentActivity getParentActivity() {
        return FrameMainActivity.instance;
    }
    @Override
    public void initView() {
        // Registered first in initView; onDestroyView unregisters it, so each new view registers
        // one receiver again.
        registerReceiver();
        // The arrays exist before the adapter is attached, so the first getCount reads a real
        // empty array.
        topics = new JSONArray();
        keywords = new JSONArray();

        bigImageLayout = (RelativeLayout)activity.findViewById(R.id.rLImgBig);
        bigImage = (ImageView)activity.findViewById(R.id.iImgBig);
        bigImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the large image closes the overlay and puts the placeholder back, so the
                // overlay holds no old picture until a thumbnail loads a new one.
                bigImageLayout.setVisibility(View.GONE);
                bigImage.setImageResource(R.drawable.no_pic);
            }
        });

        TextView tSend = (TextView)activity.findViewById(R.id.tSend);
        ImageView iSend = (ImageView)activity.findViewById(R.id.iSend);
        tSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-in users go to the post editor; others are sent to the login screen
                // first.
                if(ViewHelper.isLoggedIn(activity)){
                    Intent intent = new Intent();
                    intent.setClass(activity, TopicSendActivity.class);
                    activity.startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(activity, UserLoginActivity.class);
                    activity.startActivity(intent);
                }

            }
        });
        // The icon repeats the text's login check and targets.
        iSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewHelper.isLoggedIn(activity)){
                    Intent intent = new Intent();
                    intent.setClass(activity, TopicSendActivity.class);
                    activity.startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(activity, UserLoginActivity.class);
                    activity.startActivity(intent);
                }

            }
        });
        RelativeLayout rLSend = (RelativeLayout)activity.findViewById(R.id.rLSend);
        // The whole send area repeats the same check, so a tap anywhere on it behaves like the
        // text or icon.
        rLSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewHelper.isLoggedIn(activity)){
                    Intent intent = new Intent();
                    intent.setClass(activity, TopicSendActivity.class);
                    activity.startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(activity, UserLoginActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        adapter = new TopicAdapter(activity);
        listView = (XListView)activity.findViewById(R.id.lTopic);
        // Load-more is on from the start here, unlike the subscribe list.
        listView.setPullLoadEnable(true);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id indexes topics the same way the adapter's position does, and the whole
                // post is handed over as a JSON string under "topicObj".
                JSONObject tObj = topics.optJSONObject((int) id);
                Intent intent = new Intent();
                intent.putExtra("topicObj",tObj.toString());
                intent.setClass(activity, TopicInfoActivity.class);
                activity.startActivity(intent);
            }
        });
        // Called last because onRefresh needs the adapter and list view set above.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A refresh starts again from the first page, so the lists are cleared and the list told.
        page = 0;
        if (page == 0) {
            topics = new JSONArray();
            keywords = new JSONArray();
            adapter.notifyDataSetChanged();
        }


        // The keyword request goes out with this empty map; the same variable is filled with
        // common, page and row values below for the topic request.
        Map<String, String> paramMap = new ArrayMap<>();
        DataManager dataManager = YZMApplication.getManager();
        dataManager
                .request(activity, RequestHelper.getBaseUrl(activity),"Topic/keywords",paramMap, null, null, new ApiCallbacks.RequestCallback(){
                    @Override
                    public void requestReturn(Context context, JSONObject jObjResponse) {
                        // When the error handler has dealt with the response, the keyword chips
                        // keep their previous text and listeners.
                        if(YZMApplication.getInstance().handleErrorResponse(context,jObjResponse))
                            return;
                        // Replaces the array the chip listeners read, so a later response also
                        // changes what an earlier listener searches for.
                        keywords = jObjResponse.optJSONArray("list");
                        TextView t0 = (TextView)activity.findViewById(R.id.tSearch0);
                        TextView t1 = (TextView)activity.findViewById(R.id.tSearch1);
                        TextView t2 = (TextView)activity.findViewById(R.id.tSearch2);
                        // A missing list leaves all three chips untouched.
                        if(keywords != null) {
                            // Each chip shows its keyword with a leading "#"; example: two
                            // keywords fill the first two chips and hide the third.
                            if (keywords.length() > 0) {
                                JSONObject keyword0 = keywords.optJSONObject(0);
                                if (keyword0 != null) {
                                    t0.setText("#" + keyword0.optString("keywords"));
                                    t0.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            // The keyword is read from the field at click time and
                                            // sent to the search screen as "text".
                                            intent.putExtra("text", keywords.optJSONObject(0).optString("keywords"));
                                            intent.setClass(activity, SearchIndexActivity.class);
                                            activity.startActivity(intent);
                                        }
                                    });
                                }
                            } else {
                                t0.setVisibility(View.GONE);
                            }

                            if (keywords.length() > 1) {
                                JSONObject keyword1 = keywords.optJSONObject(1);
                                if (keyword1 != null) {
                                    t1.setText("#" + keyword1.optString("keywords"));
                                    t1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.putExtra("text", keywords.optJSONObject(1).optString("keywords"));
                                            intent.setClass(activity, SearchIndexActivity.class);
                                            activity.startActivity(intent);
                                        }
                                    });
                                }
                            } else {
                                t1.setVisibility(View.GONE);
                            }

                            if (keywords.length() > 2) {
                                JSONObject keyword2 = keywords.optJSONObject(2);
                                if (keyword2 != null) {
                                    t2.setText("#" + keyword2.optString("keywords"));
                                    t2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.putExtra("text", keywords.optJSONObject(2).optString("keywords"));
                                            intent.setClass(activity, SearchIndexActivity.class);
                                            activity.startActivity(intent);
                                        }
                                    });
                                }

                            } else {
                                t2.setVisibility(View.GONE);
                            }
                        }

                    }

                });
        // Set on every refresh; each call replaces the button's previous listener.
        Button bSearch = (Button)activity.findViewById(R.id.bSearch);
        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, SearchIndexActivity.class);
                activity.startActivity(intent);
            }
        });
        // Common parameters are added only for signed-in users, so guests request the public list.
        if (ViewHelper.isLoggedIn(activity)) {
            paramMap = YZMApplication.getInstance().addCommonParams(activity,paramMap);
        }
        // Page is 0 here, so this always asks for the first page.
        paramMap.put("page", page+"");
        paramMap.put("row", YZMApplication.getInstance().getPageSize());
        dataManager
                .request(activity, RequestHelper.getBaseUrl(activity),"Topic/lists",paramMap, null, null, new ApiCallbacks.RequestCallback(){
                    @Override
                    public void requestReturn(Context context, JSONObject jObjResponse) {
                        // Stopped before the error check, so an error stops the spinner too.
                        listView.stopRefresh();
                        if(YZMApplication.getInstance().handleErrorResponse(context,jObjResponse))
                            return;
                        JSONArray newTopics = jObjResponse.optJSONArray("list");
                        // Appends to the array cleared at the start of the refresh, so the list
                        // holds only this first page afterwards.
                        for(int i=0; i < newTopics.length(); i++ ){
                            topics.put(newTopics.optJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    }

                });

    }

    @Override
    public void onLoadMore() {
        // Stepped before the request; example: after a refresh the first load asks for page 1, and
        // if that fails page returns to 0 so the next load asks for 1 again.
        page++;
        Map<String, String> paramMap = new ArrayMap<>();
        if (ViewHelper.isLoggedIn(activity)) {
            // Same rule as the refresh: common parameters only when signed in.
            paramMap = YZMApplication.getInstance().addCommonParams(activity,paramMap);
        }
        paramMap.put("page", page + "");
        paramMap.put("row", YZMApplication.getInstance().getPageSize());
        YZMApplication
                .getManager()
                .request(activity, RequestHelper.getBaseUrl(activity), "Topic/lists", paramMap, null,
                        null, new ApiCallbacks.RequestCallback() {
                            @Override
                            public void requestReturn(
                                    Context context,
                                    JSONObject jObjResponse) {
                                // An error response adds no rows and steps the page back, but both
                                // spinners are still stopped.
                                if (!YZMApplication.getInstance().handleErrorResponse(context,
                                        jObjResponse)) {
                                    JSONArray newTopics = jObjResponse
                                            .optJSONArray("list");
                                    for (int i = 0; i < newTopics.length(); i++) {
                                        topics.put(newTopics.optJSONObject(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    page--;
                                }
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }
                        });
    }

    /**
     * Listens on the app's shared action; onReceive picks out the post-commit message from the
     * "msg" extra.
     */
    public void registerReceiver(){
        receiver = new TopicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnolia.video");
        activity.registerReceiver(receiver,filter);
    }

    /**
     * Pairs with the registration in initView, which runs again when the view is made anew.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterReceiver(receiver);
    }
    class TopicReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "topic_commit" reloads the list; other messages on the same action are ignored.
            if(intent.getExtras().getString("msg").equals("topic_commit")){
                onRefresh();
            }
        }
    }

    /**
     * Built with no items of its own; getCount and getView read the fragment's topics array.
     */
    public class TopicAdapter extends ArrayAdapter<Object> {
        public TopicAdapter(Activity context){
            super(context,0);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused.
            View rowView = inflater.inflate(R.layout.general_cell_topic, null);
            MyCircleImageView imageHeadFace = (MyCircleImageView)rowView.findViewById(R.id.iHeadFace);
            TextView textNickName = (TextView)rowView.findViewById(R.id.tNickName);
            TextView textTime = (TextView)rowView.findViewById(R.id.tTime);
            TextView textContent = (TextView)rowView.findViewById(R.id.tContent);
            LinearLayout lLimg = (LinearLayout)rowView.findViewById(R.id.lLimg);
            RelativeLayout rLImg0 = (RelativeLayout)rowView.findViewById(R.id.rLImg0);
            RelativeLayout rLImg1 = (RelativeLayout)rowView.findViewById(R.id.rLImg1);
            RelativeLayout rLImg2 = (RelativeLayout)rowView.findViewById(R.id.rLImg2);
            ImageView iImg0 = (ImageView)rowView.findViewById(R.id.iImg0);
            ImageView iImg1 = (ImageView)rowView.findViewById(R.id.iImg1);
            ImageView iImg2 = (ImageView)rowView.findViewById(R.id.iImg2);
            TextView textTalkNum = (TextView)rowView.findViewById(R.id.tTalkNum);
            TextView textLikeNum = (TextView)rowView.findViewById(R.id.tLikeNum);
            ImageView iLike = (ImageView)rowView.findViewById(R.id.iLike);
            ImageView iTalk = (ImageView)rowView.findViewById(R.id.iTalk);
            JSONObject obj = topics.optJSONObject(position);
            ViewHelper.loadImage(obj.optString("headface"), imageHeadFace,null,activity);
            textNickName.setText(obj.optString("username"));
            // The raw createtime is turned into display text by AppUtils.formatTime.
            textTime.setText(AppUtils.formatTime(obj.optString("createtime")));
            textContent.setText(obj.optString("context"));
            final String img_0 = obj.optString("img_0");
            final String img_1 = obj.optString("img_1");
            final String img_2 = obj.optString("img_2");
            // A slot counts as empty when its text is "null", which optString yields for a JSON
            // null; example: only img_0 set shows the first frame and hides the other two, and all
            // three "null" hides the whole image strip.
            if(img_0.equals("null") && img_1.equals("null") && img_2.equals("null")){
                lLimg.setVisibility(View.GONE);
            }else {
                if(!img_0.equals("null") ){
                    ViewHelper.loadImage(img_0,iImg0,null,activity);
                    // Tapping a thumbnail loads the same url into the shared overlay and shows it;
                    // tapping the overlay closes it.
                    rLImg0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHelper.loadImage(img_0,bigImage,null,activity);
                            bigImageLayout.setVisibility(View.VISIBLE);

                        }
                    });
                }else {
                    rLImg0.setVisibility(View.GONE);
                }

                if(!img_1.equals("null")  ) {
                    ViewHelper.loadImage(img_1, iImg1, null,activity);
                    rLImg1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHelper.loadImage(img_1,bigImage,null,activity);
                            bigImageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }else {
                    rLImg1.setVisibility(View.GONE);
                }

                if(!img_2.equals("null") ) {
                    ViewHelper.loadImage(img_2, iImg2, null,activity);
                    rLImg2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHelper.loadImage(img_2,bigImage,null,activity);
                            bigImageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }else {
                    rLImg2.setVisibility(View.GONE);
                }
            }
            textTalkNum.setText(obj.optString("talk_num"));
            textLikeNum.setText(obj.optString("like_num"));
            // The like icon is shown selected only when meLike is 1.
            if(obj.optInt("meLike") == 1){
                iLike.setImageResource(R.drawable.tcpic_like_ico_selected);
            }else{
                iLike.setImageResource(R.drawable.tcpic_like_ico);
            }
            // The comment count and the comment icon both open the post detail with the full post
            // JSON, as a row tap does.
            textTalkNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("topicObj",obj.toString());
                    intent.setClass(activity, TopicInfoActivity.class);
                    activity.startActivity(intent);
                }
            });
            iTalk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("topicObj",obj.toString());
                    intent.setClass(activity, TopicInfoActivity.class);
                    activity.startActivity(intent);
                }
            });
            return rowView;
        }
        @Override
        public int getCount(){
            // Topics is null only if a keyword-free path left it so; a null array counts as zero
            // rows.
            if(topics == null){
                return 0;
            }else {
                return topics.length();
            }
        }
    }
}
