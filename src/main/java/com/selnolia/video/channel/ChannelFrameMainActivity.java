/*
 * Hosts a channel's three tabs (index, video list and comments) in a ViewPager and keeps the radio
 * buttons in step with the page. onLoader reads the channel id from the "cid" extra, creates the
 * three fragments in static fields and gives each the id. It then wires the pager and the buttons
 * so either one can change the tab. The pager adapter serves the fragments from those static
 * fields, so they have to be set before the adapter is attached.
 */
package com.selnolia.video.channel;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicFragmentAcitivity;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;

public class ChannelFrameMainActivity extends IGMBasicFragmentAcitivity {
	
	/**
	 * Each onLoader replaces these with new fragments.
	 */
	public static ChannelCommitFragment commitFragment;
	public static ChannelListFragment listFragment;
	public static ChannelIndexFragment indexFragment;
	/**
	 * Points to whichever activity last ran onLoader.
	 */
	public static ChannelFrameMainActivity instance;
	
	private RadioButton indexRadio;
	private RadioButton listRadio;
	private RadioButton commitRadio;
	public ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	private String channelId;
	
	@Override
	public int getLayoutId() {
		// Setting the status bar colour is a side effect of asking for the layout.
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
		return R.layout.channel_main_frame_layout;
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
		ChannelFrameMainActivity.instance = this;
		ViewHelper.setWindowMode(activity, 1);
		
		Button bBack = (Button) activity.findViewById(R.id.bBack);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		channelId = activity.getIntent().getStringExtra("cid");
		ChannelFrameMainActivity.indexFragment = new ChannelIndexFragment();
		ChannelFrameMainActivity.listFragment = new ChannelListFragment();		
		ChannelFrameMainActivity.commitFragment = new ChannelCommitFragment();
		// Each fragment reads its channel id when it loads, so the id is assigned before the
		// adapter is attached.
		ChannelFrameMainActivity.indexFragment.channelId = channelId;
		ChannelFrameMainActivity.listFragment.channelId = channelId;
		ChannelFrameMainActivity.commitFragment.channelId = channelId;
		
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) this.findViewById(R.id.vPager_channel_tab);
		// A limit of 5 is more than the two other pages, so all three fragments stay alive and
		// switching tabs does not reload them.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		// Swiping updates the radio buttons.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		indexRadio = (RadioButton) activity.findViewById(R.id.rBtn_index);
		listRadio = (RadioButton) activity.findViewById(R.id.rBtn_video);
		commitRadio = (RadioButton) activity.findViewById(R.id.rBtn_commit);
		indexRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setCurrentItem also fires onPageSelected, which calls selectTab again with the
				// same value and changes nothing.
				selectTab(0);
				viewPager.setCurrentItem(0);
			}
		});
		listRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1);
				viewPager.setCurrentItem(1);
			}
		});
		commitRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(2);
				viewPager.setCurrentItem(2);
			}
		});
		
		setupExtras();
	}
	
	/**
	 * Called last in onLoader and empty here.
	 */
	public void setupExtras() {
		
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fg;
			// Any position above 1 maps to the comments tab. The count is fixed at 3, so only 0 to
			// 2 occur.
			if (position == 0) {
				fg = ChannelFrameMainActivity.indexFragment;
			} else if (position == 1) {
				fg = ChannelFrameMainActivity.listFragment;
			} else {
				fg = ChannelFrameMainActivity.commitFragment;
			}

			return fg;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Selects the tab as a side effect and gives the page no title.
			selectTab(position);
			return null;
		}
	}

	/**
	 * Checks exactly one radio for 0, 1 or 2. Any other value leaves all three as they are.
	 */
	public void selectTab(int tab) {
		switch (tab) {
		case 0:
			indexRadio.setChecked(true);
			listRadio.setChecked(false);
			commitRadio.setChecked(false);
			break;

		case 1:
			indexRadio.setChecked(false);
			listRadio.setChecked(true);
			commitRadio.setChecked(false);
			break;

		case 2:
			indexRadio.setChecked(false);
			listRadio.setChecked(false);
			commitRadio.setChecked(true);
			break;

		default:
			break;
		}
	}
}
