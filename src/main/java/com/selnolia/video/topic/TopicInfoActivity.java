/*
 * Shows one topic passed in as a JSON string, with up to three images that open full-size in an
 * overlay, and a paged list of its replies fetched from "Topic/talks". onLoader wires the views
 * and then calls onRefresh, which empties the shared replies array and loads page 0. onLoadMore
 * appends the next page, and ReplyAdapter draws whatever replies holds at that moment. Tapping the
 * talk bar opens TopicReplyActivity when the user is logged in, or the login screen otherwise. A
 * broadcast receiver is registered at load and unregistered in onDestroy, and it reloads the
 * replies after a reply is posted.
 */
package com.selnolia.video.topic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfoActivity extends IGMBasicActivity implements XListView.IXListViewListener {

    /**
     * Every reply loaded so far, in page order. ReplyAdapter reads this array directly, so
     * replacing or appending to it changes what the list shows after the next
     * notifyDataSetChanged.
     */
    private JSONArray replies;
    private XListView replyList;
    private ReplyAdapter replyAdapter;
    private JSONObject topicObj;
    /**
     * Zero-based page index sent as the "page" parameter. onRefresh resets it to 0, and onLoadMore
     * raises it before each request.
     */
    private int page = 0;

    /**
     * Stays null until registerCommitReceiver runs. unregisterCommitReceiver checks for null so it
     * never unregisters a receiver that was never registered.
     */
    private CommitReceiver commitReceiver;

    @Override
    public int getLayout() {
        return R.layout.topic_info_layout;
    }

    @Override
    public void onLoader() {
        // Registered before the topic JSON is parsed, so it is registered even when a parse
        // failure finishes the activity below. onDestroy still unregisters it in that case.
        registerCommitReceiver();
        RelativeLayout talkLayout = (RelativeLayout) this.thisActivity.findViewById(R.id.rLTalk);
        TextView backBtn = (TextView) this.thisActivity.findViewById(R.id.tBack);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        replies = new JSONArray();

        // The whole topic arrives as a JSON string under "topicObj". If it does not parse, the
        // screen closes, because every later step reads topicObj.
        String topicObjString = this.thisActivity.getIntent().getStringExtra("topicObj");
        try {
            topicObj = new JSONObject(topicObjString);
        } catch (JSONException e) {
            this.thisActivity.finish();
            return;
        }

        // Replying needs a login. Only the topic id is handed to TopicReplyActivity, which reports
        // success back through the broadcast that CommitReceiver handles.
        talkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewHelper.isLoggedIn(thisActivity)) {
                    Intent i = new Intent();
                    i.putExtra("id", topicObj.optString("id"));
                    i.setClass(thisActivity, TopicReplyActivity.class);
                    thisActivity.startActivity(i);
                } else {
                    Intent i = new Intent();
                    i.setClass(thisActivity, UserLoginActivity.class);
                    thisActivity.startActivity(i);
                }
            }
        });

        MyCircleImageView headFace = (MyCircleImageView) this.thisActivity.findViewById(R.id.iHeadFace);
        TextView nickName = (TextView) this.thisActivity.findViewById(R.id.tNickName);
        TextView time = (TextView) this.thisActivity.findViewById(R.id.tTime);
        TextView content = (TextView) this.thisActivity.findViewById(R.id.tContent);

        LinearLayout picLayout = (LinearLayout) this.thisActivity.findViewById(R.id.lLimg);
        RelativeLayout pic1Layout = (RelativeLayout) this.thisActivity.findViewById(R.id.rLImg0);
        RelativeLayout pic2Layout = (RelativeLayout) this.thisActivity.findViewById(R.id.rLImg1);
        RelativeLayout pic3Layout = (RelativeLayout) this.thisActivity.findViewById(R.id.rLImg2);
        final ImageView pic1 = (ImageView) this.thisActivity.findViewById(R.id.iImg0);
        final ImageView pic2 = (ImageView) this.thisActivity.findViewById(R.id.iImg1);
        final ImageView pic3 = (ImageView) this.thisActivity.findViewById(R.id.iImg2);

        final RelativeLayout bigPicLayout = (RelativeLayout) this.thisActivity.findViewById(R.id.rLImgBig);
        final ImageView bigPic = (ImageView) this.thisActivity.findViewById(R.id.iImgBig);
        // Tapping the enlarged image closes the overlay and resets it to the placeholder, so the
        // next thumbnail tap does not briefly show the previous picture while its own image loads.
        bigPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bigPicLayout.setVisibility(View.GONE);
                bigPic.setImageResource(R.drawable.no_pic);
            }
        });

        ViewHelper.loadImage(topicObj.optString("headface"), headFace, null, this.thisActivity);
        nickName.setText(topicObj.optString("username"));
        time.setText(AppUtils.formatTime(topicObj.optString("createtime")));
        content.setText(topicObj.optString("context"));

        String img1 = topicObj.optString("img_0");
        String img2 = topicObj.optString("img_1");
        String img3 = topicObj.optString("img_2");

        // A slot counts as empty only when optString returns the text "null", which is what it
        // gives for a JSON null value. With img_0 set and img_1 and img_2 null, only the first
        // thumbnail is shown. With all three null, the whole image row is hidden.
        if (img1.equals("null") && img2.equals("null") && img3.equals("null")) {
            picLayout.setVisibility(View.GONE);
        } else {
            // Each thumbnail that is present loads its URL twice: once into its own view now, and
            // again into the large overlay each time it is tapped.
            if (!img1.equals("null")) {
                ViewHelper.loadImage(img1, pic1, null, this.thisActivity);
                pic1Layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHelper.loadImage(img1, bigPic, null, thisActivity);
                        bigPicLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                pic1Layout.setVisibility(View.GONE);
            }

            if (!img2.equals("null")) {
                ViewHelper.loadImage(img2, pic2, null, this.thisActivity);
                pic2Layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHelper.loadImage(img2, bigPic, null, thisActivity);
                        bigPicLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                pic2Layout.setVisibility(View.GONE);
            }

            if (!img3.equals("null")) {
                ViewHelper.loadImage(img3, pic3, null, this.thisActivity);
                pic3Layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHelper.loadImage(img3, bigPic, null, thisActivity);
                        bigPicLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                pic3Layout.setVisibility(View.GONE);
            }
        }

        replyAdapter = new ReplyAdapter(this.thisActivity);
        replyList = (XListView) this.thisActivity.findViewById(R.id.lReply);
        // Enables the footer that triggers onLoadMore. The listener set just below routes both
        // pull-to-refresh and load-more back to this activity.
        replyList.setPullLoadEnable(true);
        replyList.setAdapter(replyAdapter);
        replyList.setXListViewListener(this);
        replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Loads the first page of replies as soon as the screen is built.
        this.onRefresh();
    }

    /**
     * Starts again from page 0 and discards the loaded replies.
     */
    @Override
    public void onRefresh() {
        page = 0;
        if (page == 0) {
            replies = new JSONArray();
        }

        // Parameters for one page: the page index, the page size taken from the application, and
        // the topic id. onLoadMore sends the same three keys.
        Map<String, String> initParams = new ArrayMap<String, String>();
        initParams.put("page", "" + page);
        initParams.put("row", YZMApplication.getInstance().getPageSize());
        initParams.put("topicId", topicObj.optString("id"));

        YZMApplication.getManager().request(this.thisActivity, RequestHelper.getBaseUrl(this.thisActivity), "Topic/talks", initParams, null, null, new ApiCallbacks.RequestCallback() {

            @Override
            public void requestReturn(Context context, JSONObject json) {
                // handleErrorResponse returning true means the response was an error. Rows are
                // appended only on a non-error response; the refresh indicator stops after either.
                if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                    JSONArray replyArray = json.optJSONArray("list");
                    for (int i = 0; i < replyArray.length(); i++) {
                        replies.put(replyArray.optJSONObject(i));
                    }
                    replyAdapter.notifyDataSetChanged();
                }
                replyList.stopRefresh();
            }
        });
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the response arrives. The error branch below undoes
        // this, so a failed page 2 leaves page at 1.
        page++;
        Map<String, String> initParams = new ArrayMap<String, String>();
        initParams.put("page", "" + page);
        initParams.put("row", YZMApplication.getInstance().getPageSize());
        initParams.put("topicId", topicObj.optString("id"));

        YZMApplication.getManager().request(this.thisActivity, RequestHelper.getBaseUrl(this.thisActivity), "Topic/talks", initParams, null, null, new ApiCallbacks.RequestCallback() {

            @Override
            public void requestReturn(Context context, JSONObject json) {
                if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                    JSONArray replyArray = json.optJSONArray("list");
                    for (int i = 0; i < replyArray.length(); i++) {
                        replies.put(replyArray.optJSONObject(i));
                    }
                    replyAdapter.notifyDataSetChanged();
                } else {
                    // the page was not shown: the next load-more asks for it again
                    page--;
                }
                // Both indicators are stopped, because this callback cannot tell whether a
                // pull-refresh or a load-more was showing.
                replyList.stopRefresh();
                replyList.stopLoadMore();
            }
        });
    }

    @Override
    public boolean isGestureBack() {
        return false;
    }

    /**
     * Built on ArrayAdapter with no items and resource 0. Its item count comes only from the
     * replies field, and getView builds each row itself.
     */
    public class ReplyAdapter extends ArrayAdapter<Object> {
        public ReplyAdapter(Activity context) {
            super(context, 0);

        }

        /**
         * Overridden so the row count tracks the replies array rather than the adapter's own empty
         * item list.
         */
        public int getCount() {
            return replies.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call. convertView is never reused, so rows do not
            // carry state over from one position to another.
            convertView = inflater.inflate(R.layout.commit_item_cell, null);

            MyCircleImageView headFace = (MyCircleImageView) convertView.findViewById(R.id.iVHeadFace);
            TextView floor = (TextView) convertView.findViewById(R.id.tVLou);
            TextView userName = (TextView) convertView.findViewById(R.id.tVUsername);
            TextView time = (TextView) convertView.findViewById(R.id.tVTime);
            ImageView agree = (ImageView) convertView.findViewById(R.id.iVAgree);
            TextView agreeCount = (TextView) convertView.findViewById(R.id.tVAgree);
            TextView content = (TextView) convertView.findViewById(R.id.tVContent);

            JSONObject replyObj = replies.optJSONObject(position);
            ViewHelper.loadImage(replyObj.optString("headface"), headFace, null, thisActivity);
            // Shows the floor number as position plus one. The first reply, at position 0, shows
            // "#1".
            floor.setText("#" + (position + 1));
            userName.setText(replyObj.optString("username"));
            time.setText(ViewHelper.formatTime(replyObj.optString("createtime")));
            content.setText(replyObj.optString("context"));

            // The like icon and like count are always hidden in this list.
            agree.setVisibility(View.GONE);
            agreeCount.setVisibility(View.GONE);

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCommitReceiver();
    }

    /**
     * Listens for action "com.selnolia.video". TopicReplyActivity sends that action with msg
     * "topic_commit".
     */
    public void registerCommitReceiver() {
        commitReceiver = new CommitReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnolia.video");

        this.thisActivity.registerReceiver(commitReceiver, intentFilter);
    }

    public void unregisterCommitReceiver() {
        // The null check covers the case where registerCommitReceiver never ran.
        if (commitReceiver != null) {
            this.thisActivity.unregisterReceiver(commitReceiver);
        }
    }

    class CommitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Only the "topic_commit" message triggers a reload. The reload starts again from page
            // 0, so the newly posted reply is fetched along with the others.
            if (bundle.getString("msg").equals("topic_commit")) {
                onRefresh();
            }
        }

    }
}
