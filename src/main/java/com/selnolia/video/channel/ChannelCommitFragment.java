/*
 * Shows the comments of one channel in a pull-to-load list, with a button that opens the comment
 * composer or, when logged out, the login screen. onRefresh fetches page 0 and replaces the rows;
 * onLoadMore moves to the next page and appends. Both call Comments/getChannelCommentList with
 * cid, page and row, and add the signed common parameters when the user is logged in. The adapter
 * reads its rows directly from the shared comments array. A receiver registered in initView and
 * removed in onDestroy reloads the list on login, logout, user-info and new-comment messages.
 */
package com.selnolia.video.channel;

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
import android.widget.TextView;

import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.commit.CommitSendActivity;
import com.selnolia.video.user.UserLoginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelCommitFragment extends IGMBasicFragment implements XListView.IXListViewListener {
	
	private CommitAdapter adapter;
	private XListView listView;
	/**
	 * Null until the first response arrives. It is replaced on refresh and appended to on
	 * load-more, and the adapter reads it.
	 */
	private JSONArray comments;
	/**
	 * Static, so every instance shares it and the last assignment wins. ChannelFrameMainActivity
	 * sets it before the pager shows this fragment.
	 */
	public static String channelId;
	/**
	 * Zero-based index of the last page requested.
	 */
	private int page = 0;
	
	@Override
	public int getLayoutId() {
		return R.layout.channel_commit_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return null;
	}

	@Override
	public void initView() {
		// Registered before the first load, so a login change during that request still triggers a
		// reload.
		registerReceiver();
		
		adapter = new CommitAdapter(activity);
		listView = (XListView) activity.findViewById(R.id.lVChannelCommit);
		// Load-more stays off until onRefresh turns it on.
		listView.setPullLoadEnable(false);
		listView.setAdapter(this.adapter);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(false);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
			
		});
		
		onRefresh();
		
		Button bCommit = (Button) activity.findViewById(R.id.bCommit);
		bCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// When logged in, the composer gets the channel id as "xid" and "channel" as
				// "type".
				if (ViewHelper.isLoggedIn(activity)) {
					Intent it = new Intent();
					it.putExtra("xid", channelId);
					it.putExtra("type", "channel");
					it.setClass(activity, CommitSendActivity.class);
					activity.startActivity(it);
				} else {
					Intent it = new Intent();
					it.setClass(activity, UserLoginActivity.class);
					activity.startActivity(it);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Going back to page 0 and turning load-more back on lets paging start over after a
		// reload.
		page = 0;
		listView.setPullLoadEnable(true);
		
		Map<String, String> params = new ArrayMap<String, String>();
		// The uid, signed key and timestamp are added only for logged-in users; the list fields
		// below don't share their names.
		if (ViewHelper.isLoggedIn(activity)) {
			params = YZMApplication.getInstance().addCommonParams(activity, params);
		}
		params.put("cid", channelId);
		params.put("page", "" + page);		
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(this.activity, RequestHelper.getBaseUrl(this.activity), "Comments/getChannelCommentList", params, null, null,
				new ApiCallbacks.RequestCallback() {
					@Override
					public void requestReturn(Context context, JSONObject data) {
						
						if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
							
						} else {
							// A new array drops the rows of earlier pages, so a reload after
							// several load-mores shows only page 0.
							comments = new JSONArray();
							JSONArray list = data.optJSONArray("list");
							for (int index = 0; index < list.length(); index++) {
								comments.put(list.optJSONObject(index));
							}
							adapter.notifyDataSetChanged();
						}

						// Both indicators are stopped whatever the outcome, so a failed request
						// does not leave a spinner running.
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
	}

	@Override
	public void onLoadMore() {
		
		// Appends to comments, which starts empty when no refresh has filled it yet.
		page++;
		Map<String, String> params = new ArrayMap<String, String>();
		if (ViewHelper.isLoggedIn(activity)) {
			params = YZMApplication.getInstance().addCommonParams(activity, params);
		}
		params.put("cid", channelId);
		params.put("page", "" + page);		
		params.put("row", YZMApplication.getInstance().getPageSize());
		YZMApplication.getManager().request(this.activity, RequestHelper.getBaseUrl(this.activity), "Comments/getChannelCommentList", params, null, null,
				new ApiCallbacks.RequestCallback() {
					@Override
					public void requestReturn(Context context, JSONObject data) {
						
						if (YZMApplication.getInstance().handleErrorResponse(context, data)) {
							// The page was not loaded, so the next load-more asks for it again.
							page--;
						} else {
							if (comments == null) {
								comments = new JSONArray();
							}
							JSONArray list = data.optJSONArray("list");
							for (int index = 0; index < list.length(); index++) {
								comments.put(list.optJSONObject(index));
							}
							adapter.notifyDataSetChanged(); 
						}
						
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
	}
		
	/**
	 * Built with no items. Its row count and contents come from comments, so calling
	 * notifyDataSetChanged after changing that array is what redraws the list.
	 */
	public class CommitAdapter extends ArrayAdapter<Object> {
		public CommitAdapter(Activity context) {
			super(context, 0);		    		      
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.commit_item_cell, null);
			
			MyCircleImageView iVHeadFace = (MyCircleImageView)rowView.findViewById(R.id.iVHeadFace);
			TextView tVLou = (TextView) rowView.findViewById(R.id.tVLou);	
			TextView tVUsername = (TextView) rowView.findViewById(R.id.tVUsername);	
			TextView tVTime = (TextView) rowView.findViewById(R.id.tVTime);
			ImageView iVAgree = (ImageView) rowView.findViewById(R.id.iVAgree);	
			TextView tVAgree = (TextView) rowView.findViewById(R.id.tVAgree);
			TextView tVContent = (TextView) rowView.findViewById(R.id.tVContent);	
			
			JSONObject item = comments.optJSONObject(position); 		
			ViewHelper.loadImage(item.optString("headface"), iVHeadFace, null, activity);	
			tVLou.setText(item.optString("lou"));
			tVUsername.setText(item.optString("username"));
			// createtime is read as an int and formatted by ViewHelper.formatTime.
			tVTime.setText(ViewHelper.formatTime(item.optInt("createtime")));
			tVAgree.setText(item.optString("agreenum"));
			tVContent.setText(item.optString("content"));
			
			// A meAgree of 1 shows the filled like icon; any other value, including a missing one,
			// shows the empty icon.
			if (item.optInt("meAgree") == 1) {
				iVAgree.setImageResource(R.drawable.comment_like_yes);
			} else {
				iVAgree.setImageResource(R.drawable.comment_like_no);
			}	
	        
	        return rowView;		
		}
		
		@Override 
		public int getCount() {
			// Zero rows until the first page has come in.
			return comments == null ? 0 : comments.length();
		}
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in initView.
		super.onDestroy();
		unregisterReceiver();
	}
	
    /**
     * All four known messages lead to the same reload, and any other msg value is ignored.
     */
    class LoginStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Assumes every broadcast on this action carries a "msg" extra.
        	if (intent.getExtras().getString("msg").equals("loginOK")) {
        		onRefresh();
        	} else if (intent.getExtras().getString("msg").equals("loginOut")) {
        		onRefresh();
        	} else if (intent.getExtras().getString("msg").equals("userinfo")) {
        		onRefresh();
        	} else if (intent.getExtras().getString("msg").equals("commit")) {
        		onRefresh();
        	}
        }
    }
    
    private LoginStateReceiver receiver;
    public void registerReceiver() {
    	receiver = new LoginStateReceiver();
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.selnolia.video");
    	
    	activity.registerReceiver(receiver, filter);
    }
    
    public void unregisterReceiver() {
    	// Skips unregistering when initView never ran and no receiver exists.
    	if (receiver != null) {
    		activity.unregisterReceiver(receiver);
    	}
    }
}
