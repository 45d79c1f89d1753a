/*
 * Hosts a horizontal tab strip and a ViewPager for the video type given by the "vtid", "vtname"
 * and "sVtimgurl" extras. onLoader reads the extras and calls loadChildTypes, which requests
 * VideoType/getChildType. On success it builds one leading nav button plus one per child type,
 * creates one VideoTypeListFragment per child type, and hands the child list and extras to the
 * index fragment. Page 0 is the index fragment and page i+1 is child i's list, so nav buttons and
 * pages share indexes. selectNavButton keeps the checked button in step with the page. The pager
 * adapter is attached only after these arrays are filled.
 */
package com.selnolia.video.videotype;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicFragmentAcitivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.library.RadioButtonTOP;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTypeFrameMainActivity extends IGMBasicFragmentAcitivity {

	/**
	 * Set in onLoader and cleared when that instance is destroyed, so it holds the most recently
	 * loaded instance while it lives.
	 */
	public static VideoTypeFrameMainActivity currentActivity = null;
	public ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	private String vtid;
	private String vtname;
	private String vtImgUrl;
	/**
	 * Replaced by the server's list. Its length sets the number of list pages.
	 */
	private JSONArray childTypes;
	
	private HorizontalScrollView navScrollView;
	/**
	 * Index 0 is the leading button and index i+1 belongs to child type i, matching pager
	 * positions.
	 */
	private RadioButtonTOP[] navButtons;
	
	
	public VideoTypeIndexFragment indexFragment;
	/**
	 * One fragment per child type, with page i+1 showing listFragments[i].
	 */
	public VideoTypeListFragment[] listFragments;
	
	@Override
	public int getLayoutId() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		return R.layout.videotype_main_frame_layout;
	}
	
	@Override
	public int getStatusBarColor() {
		return Color.parseColor("#FFFFFF");
	}
	
	@Override
	public boolean isGestureBack() {
		return true;
	}
	
	@Override
	public void onLoader() {
		currentActivity = this;
		
		// Starts empty so getCount returns 1 before the response arrives.
		listFragments = new VideoTypeListFragment[0];
		Button bBack = (Button) activity.findViewById(R.id.bBack);
		bBack.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		viewPager = (ViewPager) activity.findViewById(R.id.vPager_type_tab);
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		vtid = activity.getIntent().getStringExtra("vtid");
		vtname = activity.getIntent().getStringExtra("vtname");
		vtImgUrl = activity.getIntent().getStringExtra("sVtimgurl");
		
		childTypes = new JSONArray();
		// Created before the request so the callback can fill in its fields.
		indexFragment = new VideoTypeIndexFragment();
		navScrollView = (HorizontalScrollView)activity.findViewById(R.id.hSTopNav);
		loadChildTypes();

	}
	
	// 获取子分类
	public void loadChildTypes() {

		Map<String, String> params = new ArrayMap<String, String>();
		params.put("vtid", vtid); // 点击的分类ID
		
		YZMApplication.getManager().request(activity, RequestHelper.getBaseUrl(activity), "VideoType/getChildType", params, null, null, new ApiCallbacks.RequestCallback(){
			@Override
			public void requestReturn(Context context, JSONObject json) {
				if(!YZMApplication.getInstance().handleErrorResponse(context, json)){
					childTypes = json.optJSONArray("list");
					
					// Sizes come from the response. For example, 3 child types give 3 list
					// fragments, 4 nav buttons and 4 pages.
					listFragments = new VideoTypeListFragment[childTypes.length()];
					navButtons = new RadioButtonTOP[childTypes.length()+1];
					
					RadioGroup radioGroup = new RadioGroup(activity);
					radioGroup.setOrientation(RadioGroup.HORIZONTAL);
					final RadioButtonTOP allButton = new RadioButtonTOP(activity);
					allButton.setSrcText("全部");
					allButton.setTextColorSelected(Color.parseColor("#71bfdb"));
					allButton.setTextColorUnSelect(Color.parseColor("#a6a6a6"));
					allButton.setIcoSrcSelected(R.drawable.nav_tabber_b_selected);
					allButton.setIcoSrcUnSelect(R.drawable.nav_tabber_unselect);
					allButton.setTextSize(15);
					allButton.setBackgroundResource(R.drawable.nav_tabber_unselect);
					// The leading button starts checked because the pager opens on page 0.
					allButton.setChecked(true);
					allButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							allButton.setChecked(true);
							viewPager.setCurrentItem(0);
							// Starts at 1 so that every child button is unchecked and only button
							// 0 stays checked.
							for(int c = 1; c < navButtons.length; c++){
								navButtons[c].setChecked(false);
							}
						}
					});
					radioGroup.addView(allButton);
					navButtons[0] = allButton;
					
					for(int i = 0; i < childTypes.length(); i++){
						final RadioButtonTOP tabRadio = new RadioButtonTOP(activity);
						tabRadio.setSrcText(childTypes.optJSONObject(i).optString("vtname"));
						tabRadio.setTextColorSelected(Color.parseColor("#71bfdb"));
						tabRadio.setTextColorUnSelect(Color.parseColor("#a6a6a6"));
						tabRadio.setIcoSrcSelected(R.drawable.nav_tabber_b_selected);
						tabRadio.setIcoSrcUnSelect(R.drawable.nav_tabber_unselect);
						tabRadio.setTextSize(15);
						tabRadio.setBackgroundResource(R.drawable.nav_tabber_unselect);
						tabRadio.setChecked(false);
						// Copy of the loop index for the listener. The page is tabIndex + 1
						// because page 0 is the index fragment.
						final int tabIndex = i;
						tabRadio.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								for(int c = 0; c < navButtons.length; c++){
									navButtons[c].setChecked(false);
								}
								tabRadio.setChecked(true);
								viewPager.setCurrentItem(tabIndex + 1);
							}
						});
						radioGroup.addView(tabRadio);
						
						// This local vtid hides the field, so each list fragment gets its own
						// child type's id.
						String vtid = childTypes.optJSONObject(i).optString("vtid");
						VideoTypeListFragment listFragment = new VideoTypeListFragment();
						listFragment.setVideoTypeId(vtid);
						listFragments[i] = listFragment;
						
						navButtons[i+1] = tabRadio;
					}
					
					// 数据存储到 VideoTypeIndexFragment
					indexFragment.cachedChannels = childTypes;
					// These fields are set before the adapter is attached, so the index fragment
					// has its data when the pager first asks for it.
					indexFragment.videoTypeId = vtid;
					indexFragment.videoTypeName = vtname;
					indexFragment.bannerImageUrl = vtImgUrl;
					
					navScrollView.addView(radioGroup);
					
					// The limit equals the total page count, so the pager keeps every page's
					// fragment rather than rebuilding pages as they scroll away.
					viewPager.setOffscreenPageLimit(childTypes.length() + 1);// 限制加载页面数
					// The adapter is attached only here, after every listFragments slot is filled,
					// so getItem never reads an empty slot.
					viewPager.setAdapter(pagerAdapter);
					viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						public void onPageSelected(int position) {
							selectNavButton(position);
						}
					});
				}
			}
		});
		
	}
	
	public void selectNavButton(int position){
		// Checks only the button at position and unchecks all others. Both page swipes and
		// getPageTitle call this.
		for(int i = 0; i < navButtons.length; i++){
			RadioButtonTOP btn = navButtons[i];
			if(position != i){
				btn.setChecked(false);
			}else{
				btn.setChecked(true);
			}
		}
	}
	
	// Adapter
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return indexFragment;
			} else {
				// Shifts by one because page 0 belongs to the index fragment.
				return listFragments[position - 1];
			}
		}

		@Override
		public int getCount() {
			return (listFragments.length + 1);
		}
		
		public CharSequence getPageTitle(int position){
			// Checks the nav button for this position whenever a title is requested, and supplies
			// no title text.
			selectNavButton(position);
			return null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points to this instance, so destroying an older instance leaves
		// a newer one in place.
		if (currentActivity == this) {
			currentActivity = null;
		}
	}
	
}
