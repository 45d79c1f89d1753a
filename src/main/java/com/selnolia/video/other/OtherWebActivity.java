/*
 * Shows one article: it reads the article id from the launching intent extra "aid" and requests
 * "Article/getInfo" with it. On a successful reply it sets the header title from the reply's
 * info.title and renders info.content as HTML in the web view. Until that reply arrives, the
 * header shows a fixed placeholder title.
 */
package com.selnolia.video.other;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class OtherWebActivity extends IGMBasicActivity {
	private String articleId;
	
	@Override
	public int getLayout() {
		return R.layout.other_web_layout;
	}
	
	@Override
	public int getStatusBarColor() {
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public boolean isGestureBack() {
		return false;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onLoader() {
		ViewHelper.showLoading(thisActivity, 1);
		Button button = (Button) thisActivity.findViewById(R.id.bBack);
		final TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		// Placeholder title, replaced by the article title only when the request succeeds.
		titleView.setText("示例应用");
		
		final WebView contentView = (WebView) thisActivity.findViewById(R.id.wBContent);
		
		articleId = thisActivity.getIntent().getStringExtra("aid");
		
		// The returned loading view is kept so the callback can hide this one when the reply
		// arrives, whether or not the reply is an error.
		final View loadingView = ViewHelper.showLoading(thisActivity);
		Map<String, String> params = new ArrayMap<>();
		params.put("aid", articleId);
		YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "Article/getInfo", params, null, null, new ApiCallbacks.RequestCallback() {
			@Override
			public void requestReturn(Context context, JSONObject response) {
				ViewHelper.hideLoading(thisActivity, loadingView);
				// handleErrorResponse returning true means the reply was an error it has dealt
				// with; only otherwise are the "info" fields read.
				if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
					JSONObject articleInfo = response.optJSONObject("info");
					titleView.setText(articleInfo.optString("title"));
					// The content string is rendered as UTF-8 HTML with about:blank as its base
					// URL, and the title above is replaced in the same step.
					contentView.loadDataWithBaseURL("about:blank", articleInfo.optString("content"), "text/html", "utf-8", null);
				}
			}
		});
	}
	
}
