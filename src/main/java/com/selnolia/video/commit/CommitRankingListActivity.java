/*
 * Lists all comments on one ranking, page by page, and lets a logged-in user like a comment or
 * open CommitSendActivity to write one. onLoader reads the "rid" extra, sets up the list, calls
 * onRefresh for page 0 and registers a CommentReceiver; onLoadMore appends later pages. A
 * broadcast with action "com.selnolia.video" and msg "commit" triggers onRefresh, which reloads
 * from page 0. The like handler here sends that broadcast, as does CommitSendActivity after
 * posting. CommentAdapter reads the shared comments array directly, one row per comment.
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
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.belmefen.framework.data.manager.DataManager;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全部评论
 * 
 */
public class CommitRankingListActivity extends IGMBasicActivity implements XListView.IXListViewListener {
  private XListView              commentList;
  private CommentAdapter         commentAdapter;
  private JSONArray              comments;
  private int                    page = 0;
  private CommentReceiver        commentReceiver;
  /**
   * Taken from the "rid" extra. The list requests send it as "rid", and the comment button passes
   * it to CommitSendActivity as "xid" with type "ranking".
   */
  public String                  rankingId;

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
    StatusBarCompat.setStatusBarColor(this, this.getResources().getColor(R.color.statusbar_basic_bg), true);

    Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
    TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
    bBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        thisActivity.finish();
      }
    });
    tVVideoTitle.setText("全部评论");

    // Must be read before onRefresh, because the first request sends this id.
    rankingId = thisActivity.getIntent().getStringExtra("rid");

    commentAdapter = new CommentAdapter(thisActivity);
    commentList = (XListView) thisActivity.findViewById(R.id.lVChannelCommit);
    // Load-more stays off until onRefresh turns it on, so no page beyond 0 is asked for before the
    // first request.
    commentList.setPullLoadEnable(false);
    commentList.setAdapter(commentAdapter);
    commentList.setXListViewListener(this);
    commentList.setPullRefreshEnable(false);
    commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });

    // Starts the first load. The list shows nothing until a successful response fills comments.
    onRefresh();

    Button bCommit = (Button) thisActivity.findViewById(R.id.bCommit);
    bCommit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("xid", rankingId);
        intent.putExtra("type", "ranking");
        intent.setClass(thisActivity, CommitSendActivity.class);
        thisActivity.startActivity(intent);
      }
    });

    // Registered last in onLoader and unregistered in onDestroy, so refresh broadcasts are heard
    // while this activity exists.
    registerCommentReceiver();
  }

  @Override
  public boolean isGestureBack() {
    return true;
  }

  @Override
  public void onRefresh() {
    page = 0;
    commentList.setPullLoadEnable(true);
    Map<String, String> params = new ArrayMap<String, String>();
    // When logged in, params is replaced by the map that addCommonParams returns, and rid, page
    // and row are then put on that map.
    if (ViewHelper.isLoggedIn(thisActivity)) {
      params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
    }
    params.put("rid", rankingId);
    params.put("page", page + "");
    params.put("row", YZMApplication.getInstance().getPageSize());
    YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Comments/getRankingCommentList", params, null, null, new RequestCallback() {
      @Override
      public void requestReturn(Context context, JSONObject json) {
        // On an error response, comments keeps its old content; on success, a new array replaces
        // all earlier pages.
        if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
          comments = new JSONArray();
          JSONArray array = json.optJSONArray("list");
          for (int i = 0; i < array.length(); i++){
            comments.put(array.optJSONObject(i));
          }
          commentAdapter.notifyDataSetChanged();
        }
        // Both indicators are stopped whatever the result, so the list never stays in a loading
        // state.
        commentList.stopRefresh();
        commentList.stopLoadMore();
      }
    });
  }

  @Override
  public void onLoadMore() {
    // Advanced before sending, so the first load-more after a refresh asks for page 1.
    page++;
    Map<String, String> params = new ArrayMap<String, String>();
    if (ViewHelper.isLoggedIn(thisActivity)) {
      params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
    }
    params.put("rid", rankingId);
    params.put("page", page + "");
    params.put("row", YZMApplication.getInstance().getPageSize());
    YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Comments/getRankingCommentList", params, null, null, new RequestCallback() {
      @Override
      public void requestReturn(Context context, JSONObject json) {
        if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
          // comments is still null if no refresh has succeeded yet, so the first successful page
          // starts the array.
          if (comments == null) {
            comments = new JSONArray();
          }
          JSONArray array = json.optJSONArray("list");
          for (int i = 0; i < array.length(); i++){
            comments.put(array.optJSONObject(i));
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterCommentReceiver();
  }

  public void registerCommentReceiver() {
    commentReceiver = new CommentReceiver();
    IntentFilter filter = new IntentFilter();
    // The same action string that the like handler and CommitSendActivity use for their
    // broadcasts.
    filter.addAction("com.selnolia.video");
    thisActivity.registerReceiver(commentReceiver, filter);
  }

  public void unregisterCommentReceiver() {
    // Only unregisters a receiver that was registered, so onDestroy works even if onLoader never
    // ran.
    if (commentReceiver != null) {
      thisActivity.unregisterReceiver(commentReceiver);
    }
  }

  class CommentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      String msg = bundle.getString("msg");

      // Any other msg value is ignored.
      if (msg.equals("commit")) {
        // Reloads from page 0, which resets paging and replaces comments, so new comments and like
        // counts show up.
        onRefresh();
      }
    }
  }

  public class CommentAdapter extends ArrayAdapter<Object> {
    public CommentAdapter(Activity context) {
      super(context, 0);
    }

    /**
     * Inflates a new view on every call; oldView is not reused.
     */
    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.commit_item_cell, null);

      MyCircleImageView iVHeadFace = (MyCircleImageView) view.findViewById(R.id.iVHeadFace);
      TextView tVLou = (TextView) view.findViewById(R.id.tVLou);
      TextView tVUsername = (TextView) view.findViewById(R.id.tVUsername);
      TextView tVTime = (TextView) view.findViewById(R.id.tVTime);

      final ImageView iVAgree = (ImageView) view.findViewById(R.id.iVAgree);
      final TextView tVAgree = (TextView) view.findViewById(R.id.tVAgree);
      TextView tVContent = (TextView) view.findViewById(R.id.tVContent);

      final JSONObject comment = comments.optJSONObject(position);
      ViewHelper.loadImage(comment.optString("headface"), iVHeadFace, null, thisActivity);
      tVLou.setText(comment.optString("lou"));
      tVUsername.setText(comment.optString("username"));
      tVTime.setText(ViewHelper.formatTime(comment.optInt("createtime")));
      tVAgree.setText(comment.optString("agreenum"));
      tVContent.setText(comment.optString("content"));

      // meAgree 1 shows the filled like icon. Any other value shows the empty one.
      if (comment.optInt("meAgree") == 1) {
        iVAgree.setImageResource(R.drawable.comment_like_yes);
      } else {
        iVAgree.setImageResource(R.drawable.comment_like_no);
      }

      final String rcid = comment.optString("rcid");
      iVAgree.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // A user who is not logged in is sent to UserLoginActivity instead of making a request.
          if (ViewHelper.isLoggedIn(thisActivity)) {
            Map<String, String> p = new ArrayMap<String, String>();
            p.put("xid", rcid);
            p.put("type", "ranking");
            final Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, p);
            DataManager dm = YZMApplication.getManager();

            // The like request is sent only when meAgree is 0. Tapping an already liked comment
            // does nothing, because this branch has no else.
            if (comment.optInt("meAgree") == 0) {
              dm.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Comments/agreeCommont", params, null, null, new RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject json) {
                  if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                    iVAgree.setImageResource(R.drawable.comment_like_yes);
                    // Adds one to the number already on screen, for example "12" becomes "13", so
                    // the row updates before the refresh that the broadcast triggers.
                    int num = Integer.parseInt(tVAgree.getText().toString());
                    tVAgree.setText(num + 1 + "");

                    Intent intent = new Intent();
                    intent.setAction("com.selnolia.video");
                    intent.putExtra("msg", "commit");
                    // This broadcast reaches this activity's own CommentReceiver, which reloads
                    // the list.
                    context.sendBroadcast(intent);
                  }
                }
              });
            }
          } else {
            Intent intent = new Intent();
            intent.setClass(thisActivity, UserLoginActivity.class);
            thisActivity.startActivity(intent);
          }
        }
      });
      return view;
    }

    @Override
    public int getCount() {
      if (comments == null) {
        return 0;
      } else {
        return comments.length();
      }
    }
  }
}
