/*
 * A comment entry screen: it takes the target "xid" and "type" from the launching intent. Either
 * the send icon or the Enter key posts the typed text to "Comments/sendComment" together with the
 * app's common parameters. Both paths reject text that is empty once spaces are removed, and on a
 * successful reply both broadcast the "commit" message and close. Tapping outside the input area
 * or pressing Back also closes the screen without sending.
 */
package com.selnolia.video.player;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONObject;

public class CommentEditextActivity extends IGMBasicActivity{
	RelativeLayout rl_comment_layout;
	RelativeLayout rl_comment_outsidelayout;
	EditText tv_comment_showet;
	ImageView ig_video_comment_send;
	/**
	 * Static, so these values are shared by every instance of this screen; each onLoader call
	 * overwrites them with the extras of the latest intent.
	 */
	private static String sXid;
	private static String sType;
	
	
	@Override
	public int getLayout() {
		return R.layout.activity_comment_editext;
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly, and the event is still passed on to the base class
		// afterwards.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			thisActivity.finish();
		}
		return super.onKeyDown(keyCode, event);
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
		rl_comment_layout = (RelativeLayout) this.findViewById(R.id.rl_comment_layout);
		tv_comment_showet = (EditText) this.findViewById(R.id.tv_comment_showet);
		rl_comment_outsidelayout = (RelativeLayout) this.findViewById(R.id.rl_comment_outsidelayout);
		ig_video_comment_send = (ImageView) this.findViewById(R.id.ig_video_comment_send);
		
		this.sXid = thisActivity.getIntent().getStringExtra("xid");
		this.sType = thisActivity.getIntent().getStringExtra("type");
		
		ig_video_comment_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only spaces are stripped for the blank check, so text made of tabs or newlines
				// counts as content; the text is sent unchanged, spaces included.
				if(tv_comment_showet.getText() != null && !tv_comment_showet.getText().toString().replace(" ", "").isEmpty()){
					Map<String, String> params = new ArrayMap<>();
					// The common parameters go in first, so content, xid and type, put afterwards,
					// replace any entries with the same names.
					params = YZMApplication.getInstance().addCommonParams(thisActivity, params);  
					params.put("content", tv_comment_showet.getText().toString());
					params.put("xid", sXid);
					params.put("type", sType);
					YZMApplication.getManager().request(CommentEditextActivity.this, RequestHelper.getBaseUrl(CommentEditextActivity.this), "Comments/sendComment", params, null, null, new ApiCallbacks.RequestCallback() {
						
						@Override
						public void requestReturn(Context context, JSONObject response) {
							// Only on success does it broadcast action "com.selnolia.video" with
							// msg "commit" for listeners, then close; on error the text stays for
							// another try.
							if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
								Intent intent = new Intent();
								intent.setAction("com.selnolia.video");
								intent.putExtra("msg", "commit");
								context.sendBroadcast(intent);
								thisActivity.finish();
							}
						}
					});
				}else{
					Toast.makeText(thisActivity, "评论内容不能为空", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		/**
		 * 点击非评论框区域退出
		 */
		rl_comment_outsidelayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
				
		

		/**
		 * 发送到服务器
		 */
		tv_comment_showet.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Events other than an Enter key-down return false, so the field still handles
				// normal typing; a handled Enter is consumed, so no newline is inserted.
				boolean isenter = false;
				if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					// The same blank check as the send button.
					if(tv_comment_showet.getText().toString().replace(" ", "").isEmpty()){
						Toast.makeText(thisActivity, "评论内容不能为空", Toast.LENGTH_SHORT).show();
						// Returning true consumes the Enter press even though nothing is sent.
						return true;
					}
					Map<String, String> params = new ArrayMap<>();
					params = YZMApplication.getInstance().addCommonParams(thisActivity, params);  
					params.put("content", tv_comment_showet.getText().toString());
					params.put("xid", sXid);
					params.put("type", sType);
					YZMApplication.getManager().request(CommentEditextActivity.this, RequestHelper.getBaseUrl(CommentEditextActivity.this), "Comments/sendComment", params, null, null, new ApiCallbacks.RequestCallback() {
						
						@Override
						public void requestReturn(Context context, JSONObject response) {
							if (!YZMApplication.getInstance().handleErrorResponse(context, response)) {
								//发送广播，通知评论已提交
								Intent intent = new Intent();
								intent.setAction("com.selnolia.video");
								intent.putExtra("msg", "commit");
								context.sendBroadcast(intent);
								thisActivity.finish();
							}
						}
					});
					isenter = true;
					
				}
				return isenter;
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
