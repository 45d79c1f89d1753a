/*
 * Shows one system message. onLoader takes smid from the launching intent and requests
 * User/getSystemMessageInfo with the application's common parameters plus smid. It then loads the
 * HTML in the response's info.content into the WebView. The message is fetched once per launch;
 * refresh and load-more do nothing here.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class UserMessageInfoActivity extends IGMBasicActivity {

    /**
     * Taken from the intent's "smid" extra, so it is null when the screen is opened without one.
     */
    private String messageId;

    @Override
    public int getLayout() {
        return R.layout.other_web_layout;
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
        tVVideoTitle.setText("通知详情");

        // Final so the request callback can write into it.
        final WebView webView = (WebView) thisActivity.findViewById(R.id.wBContent);

        messageId = thisActivity.getIntent().getStringExtra("smid");

        final View loadingView = ViewHelper.showLoading(thisActivity);

        ArrayMap<String, String> commonParams = new ArrayMap<>();
        // Common parameters go into an empty map first, and smid is added to the map that comes
        // back.
        Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, commonParams);
        params.put("smid", messageId);


        YZMApplication.getManager().request(this,
                RequestHelper.getBaseUrl(this),
                "User/getSystemMessageInfo", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject data) {
                        // The overlay comes down before the error check, so it goes away on
                        // failure too.
                        ViewHelper.hideLoading(thisActivity, loadingView);
                        if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
                            return;
                        }

                        JSONObject messageInfo = data.optJSONObject("info");
                        // The content string is shown as HTML with an about:blank base. A missing
                        // "content" field gives an empty page.
                        webView.loadDataWithBaseURL("about:blank", messageInfo.optString("content"), "text/html", "utf-8", null);
                    }
                });
    }

    @Override
    public void onRefresh(){

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return true;
    }
}
