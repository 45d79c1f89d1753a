/*
 * Posts a reply to the topic whose id arrives in the "id" intent extra. Saving sends the typed
 * text and that id, together with the application's common parameters, to "Topic/sendTalk". On a
 * non-error response it broadcasts action "com.selnolia.video" with msg "topic_commit", which
 * TopicInfoActivity's receiver turns into a reload, and then closes. On an error response the
 * screen stays open and the text is kept.
 */
package com.selnolia.video.topic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class TopicReplyActivity extends IGMBasicActivity {

    private String topicId;
    private EditText contentEdit;

    @Override
    public int getLayout() {
        return R.layout.topic_reply_layout;
    }

    @Override
    public void onLoader() {
        final Button back = (Button) this.thisActivity.findViewById(R.id.bBack);
        final TextView title = (TextView) this.thisActivity.findViewById(R.id.tVVideoTitle);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        title.setText("发表评论");
        contentEdit = (EditText) this.thisActivity.findViewById(R.id.eTContent);
        topicId = this.thisActivity.getIntent().getStringExtra("id");

        Button save = (Button) this.thisActivity.findViewById(R.id.bRight);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Common parameters are added first, then "context" carries the typed text and
                // "topic_id" carries the id.
                Map<String, String> initParams = YZMApplication.getInstance().addCommonParams(thisActivity, new ArrayMap<String, String>());

                initParams.put("context", contentEdit.getText().toString());
                initParams.put("topic_id", topicId);

                YZMApplication.getManager().request(TopicReplyActivity.this, RequestHelper.getBaseUrl(TopicReplyActivity.this), "Topic/sendTalk", initParams, null, null, new ApiCallbacks.RequestCallback() {

                    @Override
                    public void requestReturn(Context context, JSONObject json) {
                        if (!YZMApplication.getInstance().handleErrorResponse(context, json)) {
                            Intent intent = new Intent();
                            intent.setAction("com.selnolia.video");
                            intent.putExtra("msg", "topic_commit");
                            // This action and message are exactly what TopicInfoActivity's
                            // CommitReceiver filters for, so the topic screen reloads from page 0.
                            context.sendBroadcast(intent);

                            // The activity closes only after a successful post, so an error leaves
                            // the typed text in place to try again.
                            thisActivity.finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return false;
    }
}
