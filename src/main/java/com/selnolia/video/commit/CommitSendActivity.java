/*
 * A form for posting a comment. It reads the target "xid" and "type" extras, and the send button
 * posts the typed content, with the common parameters, to "Comments/sendComment". On success it
 * broadcasts action "com.selnolia.video" with msg "commit", which CommitRankingListActivity
 * answers by reloading, and then closes. On failure it turns the send button back on so the user
 * can retry.
 */
package com.selnolia.video.commit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.network.api.ApiCallbacks.RequestCallback;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

/**
 * 评论输入框
 * 
 */
public class CommitSendActivity extends IGMBasicActivity {
  /**
   * Static, so both fields are shared by every instance and overwritten each time onLoader runs.
   */
  private static String targetId;
  private static String commentType;
  private EditText      contentInput;

  @Override
  public int getLayout() {
    return R.layout.commit_edit_layout;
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
    tVVideoTitle.setText("发表评论");

    contentInput = (EditText) thisActivity.findViewById(R.id.eTContent);
    // Whatever opens this activity sets these extras; CommitRankingListActivity sends its ranking
    // id with type "ranking".
    targetId = thisActivity.getIntent().getStringExtra("xid");
    commentType = thisActivity.getIntent().getStringExtra("type");
    final Button sendButton = (Button) thisActivity.findViewById(R.id.bRight);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stays unclickable while the request is in flight, so repeated taps cannot send the
        // comment twice. Only the error path turns it back on.
        sendButton.setClickable(false);
        ArrayMap<String, String> p = new ArrayMap<String, String>();
        Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, p);

        // Content is read when the button is tapped, so whatever is in the field at that moment is
        // sent.
        params.put("content", contentInput.getText().toString());
        params.put("xid", targetId);
        params.put("type", commentType);

        YZMApplication.getManager().request(CommitSendActivity.this, RequestHelper.getBaseUrl(CommitSendActivity.this), "Comments/sendComment", params, null, null, new RequestCallback() {
          @Override
          public void requestReturn(Context context, JSONObject json) {
            if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
              Intent intent = new Intent();
              intent.setAction("com.selnolia.video");
              intent.putExtra("msg", "commit");
              context.sendBroadcast(intent);
              // Closes right after broadcasting, so the list underneath reloads and shows the new
              // comment.
              thisActivity.finish();
            } else sendButton.setClickable(true);
          }
        });
      }
    });
  }

  @Override
  public boolean isGestureBack() {
    return true;
  }

  @Override
  public void onRefresh() {

  }

  @Override
  public void onLoadMore() {

  }
}
