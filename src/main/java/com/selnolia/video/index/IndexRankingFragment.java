/*
 * Shows a ranking screen: a request to Index/getRanking fills sectionList with up to three tabs,
 * and each tab's entries come from Index/getRankingList using that tab's rid. Adapter row 0 is a
 * header with the tab buttons, banner and details of the selected tab, and every later row is one
 * ranking entry. selectedIndex and selectedRid describe the current tab and are shared by the
 * select methods, onRefresh and the adapter. Each request clears rankingList first, and its answer
 * is kept only if its rid still equals selectedRid, so a slow answer for a tab the user has left
 * is dropped.
 */
package com.selnolia.video.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.commit.CommitRankingListActivity;
import com.selnolia.video.player.VideoInfoActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexRankingFragment extends IGMBasicFragment implements XListView.IXListViewListener {

	private XListView listView;
	private RankingListAdapter adapter;
	/**
	 * sectionList holds the tab objects (rid, imgurl, datatime, periods, rccount) and stays null
	 * until Index/getRanking answers; rankingList holds the entries of the selected tab and is
	 * null when an answer has no "list".
	 */
	private JSONArray sectionList,rankingList;
	private int selectedIndex = 0;
	/**
	 * The rid of the tab last chosen through a select method, compared in every list callback to
	 * discard stale answers.
	 */
	private String selectedRid;
	
	@Override
	public int getLayoutId() {
		return R.layout.ranking_index_layout;
	}

	@Override
	public FragmentActivity getParentActivity() {
		// Returns a static instance rather than the hosting activity, so it depends on
		// FrameMainActivity having set that field.
		return FrameMainActivity.instance;
	}

	@Override
	public void initView() {
		adapter = new RankingListAdapter(activity);
		listView = (XListView) activity.findViewById(R.id.lVRanking);
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// row 0 is the section header
				if (id > 0) {
					// id comes from the adapter, and ArrayAdapter.getItemId returns the row
					// itself, so id 3 opens entry 2 of rankingList.
					String vid = rankingList.optJSONObject((int)id-1).optString("vid");
					Intent intent = new Intent();
					intent.putExtra("vid", vid);
					intent.setClass(activity, VideoInfoActivity.class);
					activity.startActivity(intent);				
				}
			}
		});
		
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		YZMApplication.getManager().request(
			activity, RequestHelper.getBaseUrl(activity),
			"Index/getRanking", params, null, null, new ApiCallbacks.RequestCallback() {
				
				@Override
				public void requestReturn(Context context, JSONObject responseData) {
					if (!YZMApplication.getInstance().handleErrorResponse(context, responseData)) {
						sectionList = responseData.optJSONArray("list");
						// selectFirstTab must run before onRefresh because it sets selectedIndex
						// and selectedRid, which onRefresh reads and its callback compares
						// against.
						selectFirstTab();
						onRefresh();
					}
				}
			}
		);
		
	}

	@Override
	public void onRefresh() {
		// Until the sections have come in there is no tab to reload.
		if (sectionList == null) {
			listView.stopRefresh();
			return;
		}
		// The rid is read from selectedIndex and is not stored in selectedRid, so a refresh never
		// changes which answers are accepted.
		String rid = sectionList.optJSONObject(selectedIndex).optString("rid");
		// Cleared before the request and the list told, so until the answer, and after an error
		// response, it shows only the header row.
		rankingList = new JSONArray();
		adapter.notifyDataSetChanged();
		Map<String, String> param = new ArrayMap<String, String>();
		param.put("rid", rid);
		YZMApplication.getManager().request(
			activity, RequestHelper.getBaseUrl(activity),
			"Index/getRankingList", param, null, null, new ApiCallbacks.RequestCallback() {
				
				@Override
				public void requestReturn(Context context, JSONObject responseData) {
					// The answer for a tab left meanwhile is dropped.
					if (rid.equals(selectedRid) && !YZMApplication.getInstance().handleErrorResponse(context, responseData)) {
						rankingList = responseData.optJSONArray("list");
						adapter.notifyDataSetChanged();
					}
					
					// The pull indicator is stopped whether the answer was kept, dropped or an
					// error.
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
		);
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * The three select methods differ only in the index 0, 1 or 2. The header highlight follows
	 * selectedIndex and is redrawn by the notifyDataSetChanged after the list is cleared.
	 */
	private void selectFirstTab() {
		// Row 0 of sectionList is assumed to exist; the other two methods likewise assume rows 1
		// and 2.
		selectedIndex = 0;
		selectedRid = sectionList.optJSONObject(0).optString("rid");
		rankingList = new JSONArray();
		adapter.notifyDataSetChanged();
		Map<String, String> param = new ArrayMap<String, String>();
		param.put("rid", selectedRid);
		YZMApplication.getManager().request(
				activity, RequestHelper.getBaseUrl(activity),
				"Index/getRankingList", param, null, null, new ApiCallbacks.RequestCallback() {
					
					@Override
					public void requestReturn(Context context, JSONObject responseData) {
						// Unlike onRefresh, the indicator is stopped before the answer is checked.
						listView.stopRefresh();
						listView.stopLoadMore();
						
						// param still holds the rid this request was sent with; if the user taps
						// tab 1 and then tab 2 before the answer, selectedRid has changed and the
						// tab 1 list is ignored.
						if (param.get("rid").equals(selectedRid) && !YZMApplication.getInstance().handleErrorResponse(context, responseData)) {
							rankingList = responseData.optJSONArray("list");
							adapter.notifyDataSetChanged();
						}
					}
				}
			);
	}
	
	private void selectSecondTab() {
		selectedIndex = 1;
		selectedRid = sectionList.optJSONObject(1).optString("rid");
		rankingList = new JSONArray();
		adapter.notifyDataSetChanged();
		Map<String, String> param = new ArrayMap<String, String>();
		param.put("rid", selectedRid);
		YZMApplication.getManager().request(
				activity, RequestHelper.getBaseUrl(activity),
				"Index/getRankingList", param, null, null, new ApiCallbacks.RequestCallback() {
					
					@Override
					public void requestReturn(Context context, JSONObject responseData) {
						listView.stopRefresh();
						listView.stopLoadMore();
						
						if (param.get("rid").equals(selectedRid) && !YZMApplication.getInstance().handleErrorResponse(context, responseData)) {
							rankingList = responseData.optJSONArray("list");
							adapter.notifyDataSetChanged();
						}
					}
				}
			);
	}
	
	private void selectThirdTab() {
		selectedIndex = 2;
		selectedRid = sectionList.optJSONObject(2).optString("rid");
		rankingList = new JSONArray();
		adapter.notifyDataSetChanged();
		Map<String, String> param = new ArrayMap<String, String>();
		param.put("rid", selectedRid);
		YZMApplication.getManager().request(
				activity, RequestHelper.getBaseUrl(activity),
				"Index/getRankingList", param, null, null, new ApiCallbacks.RequestCallback() {
					
					@Override
					public void requestReturn(Context context, JSONObject responseData) {
						listView.stopRefresh();
						listView.stopLoadMore();
						
						if (param.get("rid").equals(selectedRid) && !YZMApplication.getInstance().handleErrorResponse(context, responseData)) {
							rankingList = responseData.optJSONArray("list");
							adapter.notifyDataSetChanged();
						}
					}
				}
			);
	}
	
	/**
	 * Uses no backing array of its own: getCount and getView read rankingList and sectionList from
	 * the fragment, so notifyDataSetChanged after changing those fields is what redraws the list.
	 */
	public class RankingListAdapter extends ArrayAdapter<Object> {

		public RankingListAdapter(Activity activity) {
			super(activity, 0);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell;
			// the first row is the section header with the tab buttons
			if (position == 0) {				
				LayoutInflater inflater = (LayoutInflater) activity		
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater.inflate(R.layout.ranking_top_section_cell, null);
				ImageView iVAdv = (ImageView) cell.findViewById(R.id.iVAdv);
				TextView tVB1 = (TextView) cell.findViewById(R.id.tVB1);
				TextView tVB2 = (TextView) cell.findViewById(R.id.tVB2);
				TextView tVB3 = (TextView) cell.findViewById(R.id.tVB3);
				TextView tVTime = (TextView) cell.findViewById(R.id.tVTime);
				TextView tVQs = (TextView) cell.findViewById(R.id.tVQs);
				TextView tVCommit = (TextView) cell.findViewById(R.id.tVCommit);
				LinearLayout lLCommit = (LinearLayout) cell.findViewById(R.id.lLCommit);
				
				tVB1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectFirstTab();
					}
				});
				
				tVB2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectSecondTab();
					}
				});
				
				tVB3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectThirdTab();
					}
				});
				
				// The chosen tab gets the blue background with white text and the others white
				// with grey text, then the banner, date, periods and rccount of that section fill
				// the header.
				if (selectedIndex == 0) { 
					tVB1.setBackgroundColor(Color.parseColor("#71bfdb"));
					tVB1.setTextColor(Color.parseColor("#ffffff"));
					tVB2.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB2.setTextColor(Color.parseColor("#535353"));
					tVB3.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB3.setTextColor(Color.parseColor("#535353"));
					JSONObject section = sectionList.optJSONObject(0);
					ViewHelper.loadImage(section.optString("imgurl"), iVAdv, null, activity);
					tVTime.setText(section.optString("datatime"));
					tVQs.setText("第" + section.optString("periods") + "期");
					tVCommit.setText("（" + section.optString("rccount") + "）");
					
					// selectedRid is read when the click happens, so the comment list always opens
					// for the tab chosen last.
					lLCommit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("rid", selectedRid);
							intent.setClass(activity, CommitRankingListActivity.class);
							activity.startActivity(intent);
						}
					});
				}
				else if (selectedIndex == 1) { 
					tVB1.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB1.setTextColor(Color.parseColor("#535353"));
					tVB2.setBackgroundColor(Color.parseColor("#71bfdb"));
					tVB2.setTextColor(Color.parseColor("#ffffff"));
					tVB3.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB3.setTextColor(Color.parseColor("#535353"));
					JSONObject section = sectionList.optJSONObject(1);
					ViewHelper.loadImage(section.optString("imgurl"), iVAdv, null, activity);
					tVTime.setText(section.optString("datatime"));
					tVQs.setText("第" + section.optString("periods") + "期");
					tVCommit.setText("（" + section.optString("rccount") + "）");
					
					lLCommit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("rid", selectedRid);
							intent.setClass(activity, CommitRankingListActivity.class);
							activity.startActivity(intent);
						}
					});
				}
				else if (selectedIndex == 2) { 
					tVB1.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB1.setTextColor(Color.parseColor("#535353"));
					tVB2.setBackgroundColor(Color.parseColor("#ffffff"));
					tVB2.setTextColor(Color.parseColor("#535353"));
					tVB3.setBackgroundColor(Color.parseColor("#71bfdb"));
					tVB3.setTextColor(Color.parseColor("#ffffff"));
					JSONObject section = sectionList.optJSONObject(2);
					ViewHelper.loadImage(section.optString("imgurl"), iVAdv, null, activity);
					tVTime.setText(section.optString("datatime"));
					tVQs.setText("第" + section.optString("periods") + "期");
					tVCommit.setText("（" + section.optString("rccount") + "）");		

					lLCommit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("rid", selectedRid);
							intent.setClass(activity, CommitRankingListActivity.class);
							activity.startActivity(intent);
						}
					});
				}
			}
			else {
				LayoutInflater inflater = (LayoutInflater) activity		
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater.inflate(R.layout.ranking_music_cell, null);
				ImageView iVIco = (ImageView) cell.findViewById(R.id.iVIco);
				ImageView iVVideoImg = (ImageView) cell.findViewById(R.id.iVVideoImg);
				TextView tVNum = (TextView) cell.findViewById(R.id.tVNum);
				TextView tVTitle = (TextView) cell.findViewById(R.id.tVTitle);
				TextView tVChannel = (TextView) cell.findViewById(R.id.tVChannel);
				TextView tVSp = (TextView) cell.findViewById(R.id.tVSp);
				TextView tVZg = (TextView) cell.findViewById(R.id.tVZg);
				TextView tVZb = (TextView) cell.findViewById(R.id.tVZb);
				
				// Entry position-1 is shown with position as its rank number, so row 1 shows entry
				// 0 as rank 1.
				JSONObject item = rankingList.optJSONObject(position-1);
				tVNum.setText("" + position);
				tVTitle.setText(item.optString("ytitle"));
				// Falls back to title when ytitle is empty or missing; the channel line falls back
				// from stitle to ctitle the same way.
				if (tVTitle.getText().length() == 0) {
					tVTitle.setText(item.optString("title"));
				}
				tVChannel.setText(item.optString("stitle"));
				if (tVChannel.getText().length() == 0) {
					tVChannel.setText(item.optString("ctitle"));
				}
				ViewHelper.loadImage(item.optString("imgurl"), iVVideoImg, null, activity);
				tVSp.setText("上周排行 " + item.optString("oldposition"));
				tVZg.setText("最高排名 " + item.optString("maxposition"));
				tVZb.setText("在榜周数 " + item.optString("incount"));
				
				// A lower number is a better rank: old 3 and now 5 shows the down icon, old 5 and
				// now 2 the up icon. With oldposition 0 or missing, the icon stays as the layout
				// set it.
				if (item.optInt("oldposition") != 0) {
					if (item.optInt("oldposition") < item.optInt("nowposition")) {
						iVIco.setImageResource(R.drawable.ranking_ico_down);
					}
					else if (item.optInt("oldposition") > item.optInt("nowposition")) {				
						iVIco.setImageResource(R.drawable.ranking_ico_up);
					}
					else {
						iVIco.setImageResource(R.drawable.ranking_ico_none);
					}
				}
			}
			return cell;
		}

		@Override
		public int getCount() {
			// While rankingList is null not even the header row is shown; ten entries give eleven
			// rows.
			return rankingList == null ? 0 : rankingList.length()+1;
		}	
	}

}
