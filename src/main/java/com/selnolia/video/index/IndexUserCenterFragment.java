/*
 * Shows the personal-center menu as a list whose rows depend on login state, and opens a screen
 * for the row tapped. onRefresh rebuilds the menuKeys array, with four keys signed out and seven
 * signed in. The adapter's row count, its row views and the click handler all read that array by
 * position, so it must be set before the list is drawn. When signed in, onRefresh also requests
 * the user profile, stores the avatar URL, name and signature in fields the header row reads, and
 * caches the returned info object. A broadcast receiver registered in initView and removed in
 * onDestroy calls onRefresh again when login or profile state changes.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.user.UserAboutActivity;
import com.selnolia.video.user.UserEditActivity;
import com.selnolia.video.user.UserFavoriteActivity;
import com.selnolia.video.user.UserHistoryActivity;
import com.selnolia.video.user.UserLoginActivity;
import com.selnolia.video.user.UserMessageActivity;
import com.selnolia.video.user.UserSettingActivity;
import com.selnolia.video.user.UserSubscribeActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * 个人中心
 * 
 */
public class IndexUserCenterFragment extends IGMBasicFragment implements XListView.IXListViewListener {
	
	/**
	 * Row views are built from menuKeys and the three profile fields below, not from items stored
	 * in the ArrayAdapter itself.
	 */
	private UserCenterAdapter adapter;
	private XListView listView;
	/**
	 * Ordered keys of the rows now shown, where index i is row i. onRefresh replaces the whole
	 * array, and it is null until the first call.
	 */
	private String[] menuKeys;
	private int itemCount = 4;
	/**
	 * Kept so that onDestroy can unregister the same instance that initView registered.
	 */
	private UserInfoReceiver userInfoReceiver;
	
	/**
	 * Profile values from the last successful getUserInfo response, null until one arrives. Only
	 * the signed-in header row reads them.
	 */
	private String headfaceUrl;
	private String userName;
	private String userSign;

	@Override
	public int getLayoutId() {
		return R.layout.user_center_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		return FrameMainActivity.instance;
	}

	@Override
	public void initView() {
		
		// 用户登录状态改变通知
		registerUserInfoReceiver();
		
		// 初始化适配器
		adapter = new UserCenterAdapter(activity);

		// 初始化XListView
		listView = (XListView) activity.findViewById(R.id.lVUserCenter);
		// Both pull gestures start disabled. onRefresh turns pull-to-refresh on only for a
		// signed-in user.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(adapter);
		// A pull-to-refresh calls back into onRefresh, which fetches the profile again.
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取选中的一行数据
				int pos = (int) id;
				// The header row goes to login when signed out and to profile editing when signed
				// in, matching the two layouts the adapter uses for that row.
				if(menuKeys[pos] == "headface") {
					if(!ViewHelper.isLoggedIn(activity)) {
						// 请登录
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						activity.startActivity(intent);
					} else {
						// 编辑个人资料
						Intent intent = new Intent();
						intent.setClass(activity, UserEditActivity.class);
						activity.startActivity(intent);
					}
				} else if(menuKeys[pos] == "message"){
					// 信息圈
					Intent intent = new Intent();
					intent.setClass(activity, UserMessageActivity.class);
					activity.startActivity(intent);
					
				} else if(menuKeys[pos] == "history"){
					// 播放历史
					Intent intent = new Intent();
					intent.setClass(activity, UserHistoryActivity.class);
					activity.startActivity(intent);
					
				} else if(menuKeys[pos] == "subscribe"){
					// 订阅
					Intent intent = new Intent();
					intent.setClass(activity, UserSubscribeActivity.class);
					activity.startActivity(intent);
					
				} else if(menuKeys[pos] == "favorite"){
					// 收藏夹
					Intent intent = new Intent();
					intent.setClass(activity, UserFavoriteActivity.class);
					activity.startActivity(intent);
					
				} else if(menuKeys[pos] == "setting"){
					// 设置
					Intent intent = new Intent();
					intent.setClass(activity, UserSettingActivity.class);
					activity.startActivity(intent);
					
				} else if(menuKeys[pos] == "about"){
					// 关于
					Intent intent = new Intent();
					intent.setClass(activity, UserAboutActivity.class);
					activity.startActivity(intent);
				}
			}
		});
		// Builds menuKeys and fills the list for the current login state right away, before any
		// broadcast arrives.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Login state is checked on every call, so the menu follows login changes that the
		// receiver reports.
		if(!ViewHelper.isLoggedIn(activity)) {
			// 未登录时的个人中心入口
			menuKeys = new String[4];
			menuKeys[0] = "headface";
			menuKeys[1] = "history";
			menuKeys[2] = "setting";
			menuKeys[3] = "about";
			
			// Signed out there is no profile to reload, so the pull is turned off again.
			listView.setPullRefreshEnable(false);
			
			if(listView != null && adapter != null) 
				adapter.notifyDataSetChanged();
			
		} else {
			// 已登录时的个人中心入口
			menuKeys = new String[7];
			menuKeys[0] = "headface";
			menuKeys[1] = "message";
			menuKeys[2] = "history";
			menuKeys[3] = "subscribe";
			menuKeys[4] = "favorite";
			menuKeys[5] = "setting";
			menuKeys[6] = "about";
			
			listView.setPullRefreshEnable(true);
			
			// 用户资料
			// Only the app-wide common parameters are sent; no request-specific ones are added.
			Map<String, String> params = YZMApplication.getInstance().addCommonParams(activity, new ArrayMap<String, String>());
			// The request is asynchronous. The menu redraws below before the profile arrives, so
			// the header first shows the values from the previous load, or none.
			YZMApplication.getManager().request(
					this.activity, 
					RequestHelper.getBaseUrl(activity), 
					"User/getUserInfo", 
					params, 
					null, 
					null, 
					new ApiCallbacks.RequestCallback() {
				@Override
				public void requestReturn(Context context, JSONObject response) {
					
					// The pull animation is stopped before the error check, so it also ends when
					// the response carries a business error.
					listView.stopRefresh();
					
					// 业务错误处理
					if(YZMApplication.getInstance().handleErrorResponse(context, response))
						return;
					
					// These are kept in fields because getView builds the header from them on
					// every redraw. The notify that follows shows the new values.
					headfaceUrl = response.optJSONObject("info").optString("headface");
					userName = response.optJSONObject("info").optString("username");
					userSign = response.optJSONObject("info").optString("sgin");
					adapter.notifyDataSetChanged();
					
					// 缓存用户资料
					YZMApplication.getInstance().setExtras(response.optJSONObject("info"));
				}
			});
		}
		
		// Runs after both branches, so the list picks up the new menuKeys length at once.
		if(listView != null && adapter != null) 
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Pull-to-load stays disabled here, so there is nothing to load.
	 */
	@Override
	public void onLoadMore() {

	}
	
	/**
	 * 注册用户信息状态改变通知
	 */
	public void registerUserInfoReceiver() {
		// Listens on the action "com.selnolia.video". The "msg" extra says what changed.
		userInfoReceiver = new UserInfoReceiver();
		// The receiver is registered on the host activity rather than on the fragment, so it must
		// be unregistered from that same activity in onDestroy.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnolia.video");
        activity.registerReceiver(userInfoReceiver, filter);
	}

	/**
	 * 注销用户信息通知
	 */
	public void unregisterUserInfoReceiver() {
		// The field is null only if initView never ran.
		if(userInfoReceiver != null)
			activity.unregisterReceiver(userInfoReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterUserInfoReceiver();
	}
	

	/**
	 * All three messages lead to the same full refresh. Login, logout and profile update each
	 * rebuild the menu and, when signed in, fetch the profile again.
	 */
	class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getString("msg").equals("loginOK")) {
                onRefresh();
                
            } else if (intent.getExtras().getString("msg").equals("loginOut")) {
            	onRefresh();
            	
            } else if (intent.getExtras().getString("msg").equals("userinfo")) {
				
	        	onRefresh();
            } 
        }
    }

	/**
	 * 个人中心列表Adapter
	 *
	 */
	public class UserCenterAdapter extends ArrayAdapter<Object> {

		/**
		 * Resource id 0 is passed because getView inflates its own layouts and never uses the
		 * default row view.
		 */
		public UserCenterAdapter(Activity activity) {
			super(activity, 0);
		}

		@Override
		public int getCount() {
			// The count follows menuKeys, not the adapter's own item list, which stays empty. For
			// example, a signed-in user gets 7 rows.
			return menuKeys == null ? 0 : menuKeys.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new view and ignores the recycled convertView. Nothing from an
			// earlier row carries over, at the cost of inflating on every redraw.
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The header row shows a sign-in prompt when signed out. Otherwise it shows the
			// avatar, name and signature from the fields the profile request set.
			if(menuKeys[position] == "headface") {
				if(!ViewHelper.isLoggedIn(activity)) {
					// 未登录
					convertView = inflater.inflate(R.layout.user_center_nologin_cell, null);
					
				} else {
					// 已登录
					convertView = inflater.inflate(R.layout.user_center_headface_cell, null);
					MyCircleImageView imgHeadFace = (MyCircleImageView) convertView.findViewById(R.id.iVHeadFace);
					// 登录后加载用户头像
					ViewHelper.loadImage(headfaceUrl, imgHeadFace, null, activity);
					
					TextView tVName = (TextView) convertView.findViewById(R.id.tVName);
					TextView tVSgin = (TextView) convertView.findViewById(R.id.tVSgin);
					tVName.setText(userName);
					tVSgin.setText(userSign);
				}
				
			} else if(menuKeys[position] == "message"){
				// 信息圈
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				LinearLayout lLSeparate = (LinearLayout) convertView.findViewById(R.id.lLSeparate);
				LinearLayout lLLine = (LinearLayout) convertView.findViewById(R.id.lLLine);
				// Message, history, favorite and about show the separator block and hide the thin
				// line. Subscribe and setting leave both as the layout defines them.
				lLSeparate.setVisibility(View.VISIBLE);
				lLLine.setVisibility(View.GONE);
				
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				iVIco.setImageResource(R.drawable.user_ico_xinxiquan);
				tVVideoTitle.setText("信息圈");
				
			} else if(menuKeys[position] == "history"){
				// 播放历史
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				LinearLayout lLSeparate = (LinearLayout) convertView.findViewById(R.id.lLSeparate);
				LinearLayout lLLine = (LinearLayout) convertView.findViewById(R.id.lLLine);
				lLSeparate.setVisibility(View.VISIBLE);
				lLLine.setVisibility(View.GONE);
				
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				iVIco.setImageResource(R.drawable.user_ico_bofanglishi);
				tVVideoTitle.setText("播放历史");
				
			} else if(menuKeys[position] == "subscribe"){
				// 订阅
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				// This row reuses the item layout with only its icon and title set.
				iVIco.setImageResource(R.drawable.user_ico_dingyuefensi);
				tVVideoTitle.setText("我的订阅");
				
			} else if(menuKeys[position] == "favorite"){
				// 收藏夹
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				LinearLayout lLSeparate = (LinearLayout) convertView.findViewById(R.id.lLSeparate);
				LinearLayout lLLine = (LinearLayout) convertView.findViewById(R.id.lLLine);
				lLSeparate.setVisibility(View.VISIBLE);
				lLLine.setVisibility(View.GONE);
				
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				iVIco.setImageResource(R.drawable.user_ico_shoucangjia);
				tVVideoTitle.setText("收藏夹");
				
			} else if(menuKeys[position] == "setting"){
				// 设置
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				iVIco.setImageResource(R.drawable.user_ico_shezhi);
				tVVideoTitle.setText("设置");
				
			} else if(menuKeys[position] == "about"){
				// 关于
				convertView = inflater.inflate(R.layout.user_center_item_cell, null);
				LinearLayout lLSeparate = (LinearLayout) convertView.findViewById(R.id.lLSeparate);
				LinearLayout lLLine = (LinearLayout) convertView.findViewById(R.id.lLLine);
				lLSeparate.setVisibility(View.VISIBLE);
				lLLine.setVisibility(View.GONE);
				
				ImageView iVIco = (ImageView) convertView.findViewById(R.id.iVIco);
				TextView tVVideoTitle = (TextView) convertView.findViewById(R.id.tVVideoTitle);
				iVIco.setImageResource(R.drawable.user_ico_about);
				tVVideoTitle.setText("关于");
			}

			// Returns the newly inflated row for the key at this position.
			return convertView;
		}
	}
}
