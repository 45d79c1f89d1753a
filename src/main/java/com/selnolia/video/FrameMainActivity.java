/*
 * Main screen that hosts six fragment pages in a ViewPager, reached through three top radio
 * buttons and four bottom buttons. onLoader builds the fragments, wires the views and listeners,
 * asks for storage permission and fetches a remote config for the update check. selectTab is the
 * one place that syncs radio checks, bar visibility, title and status bar colour with a page
 * index; the pager listener, every button and getPageTitle route through it.
 * onRequestPermissionsResult re-asks for a denied permission, and onKeyDown needs two back presses
 * within two seconds to exit.
 */
package com.selnolia.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicFragment;
import com.belmefen.framework.basic.IGMBasicFragmentAcitivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.UpdateChecker;
import com.selnolia.library.RadioButtonTW;
import com.selnolia.video.index.IndexChoiceFragment;
import com.selnolia.video.index.IndexRankingFragment;
import com.selnolia.video.index.IndexSubscribeFragment;
import com.selnolia.video.index.IndexTopicFragment;
import com.selnolia.video.index.IndexUserCenterFragment;
import com.selnolia.video.index.IndexVideoTypeFragment;

import java.util.Map;

import org.json.JSONObject;

public class FrameMainActivity extends IGMBasicFragmentAcitivity
{

    /**
     * Set to the newest activity in onLoader, giving a static handle on it.
     */
    public static FrameMainActivity instance = null;

    /**
     * Request codes that route each permission answer to its case in onRequestPermissionsResult.
     */
    private final int writePermissionRequest = 100;
    private final int phoneStatePermissionRequest = 101;
    /**
     * Shared by both request codes, so at most two re-requests happen per activity instance in
     * total, whichever permission they are for.
     */
    private int permissionRetryCount = 0;
    /**
     * Time in ms of the last back press that showed the exit toast. Zero means none yet, so the
     * first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    private ViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private RelativeLayout navLayout;
    public RadioGroup topGroup, bottomGroup;
    private RadioButton choiceButton,categoryButton,rankButton;
    public RadioButtonTW videoButton, subscribeButton,topicButton, userButton;
    /**
     * Static fields that each onLoader call replaces; the pager adapter returns them by position.
     */
    public static IndexChoiceFragment choiceFragment;
    public static IndexVideoTypeFragment videoTypeFragment;
    public static IndexSubscribeFragment subscribeFragment;
    public static IndexRankingFragment rankingFragment;
    public static IndexTopicFragment topicFragment;
    public static IndexUserCenterFragment userCenterFragment;
    public UpdateChecker updater;
    private TextView titleView;

    @Override
    public int getLayoutId()
    {
        return R.layout.frame_main_layout;
    }

    @Override
    public boolean isGestureBack()
    {
        return false;
    }

    /**
     * The order matters here. The fragments are created before the adapter is set, because getItem
     * returns these static fields and would return null otherwise.
     */
    @Override
    public void onLoader()
    {
        instance = this;
        // After the status bar colour is set, the storage write permission is requested if it is
        // not granted and the parsed SDK level is above KitKat (API 19). The answer arrives in
        // onRequestPermissionsResult.
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg),true);

        //-------需要申请存储空间的权限 start-------
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT)
        {
            //申请WRITE_EXTERNAL_STORAGE权限
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionRequest);
        }
        //-------需要申请存储空间的权限 end-------

        choiceFragment = new IndexChoiceFragment();
        videoTypeFragment = new IndexVideoTypeFragment();
        subscribeFragment = new IndexSubscribeFragment();
        rankingFragment = new IndexRankingFragment();
        topicFragment = new IndexTopicFragment();
        userCenterFragment = new IndexUserCenterFragment();

        //获得顶层tab容器
        navLayout = (RelativeLayout)activity.findViewById(R.id.rLayout_nav);

        //获得tab容器和Radio按钮对象
        topGroup = (RadioGroup)activity.findViewById(R.id.rGrouo_top);
        bottomGroup = (RadioGroup)activity.findViewById(R.id.rGroup_bottom);
        videoButton = (RadioButtonTW)activity.findViewById(R.id.rBtn_video);
        subscribeButton = (RadioButtonTW)activity.findViewById(R.id.rBtn_subscribe);
        topicButton = (RadioButtonTW)activity.findViewById(R.id.rBtn_topic);
        userButton = (RadioButtonTW)activity.findViewById(R.id.rBtn_user);
        choiceButton = (RadioButton)activity.findViewById(R.id.rBtn_jx);
        categoryButton = (RadioButton)activity.findViewById(R.id.rBtn_fl);
        rankButton = (RadioButton)activity.findViewById(R.id.rBtn_phb);

        viewPager = (ViewPager)activity.findViewById(R.id.vPager_tab);
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // 给ViewPager添加适配器
        viewPager = (ViewPager)findViewById(R.id.vPager_tab);
        // A limit of 5 with 6 pages keeps every other page alive beside the current one, so
        // switching tabs does not recreate fragment views.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        // Swipes sync the buttons through selectTab. The button listeners below call selectTab and
        // then move the pager, which fires this listener again when the page changes.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });
        rankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                viewPager.setCurrentItem(2);
            }
        });
        // Checked at start to match page 0, which the pager shows first.
        videoButton.setChecked(true);
        // The bottom video button leads to page 0, the same page as the top choice button.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
                viewPager.setCurrentItem(3);
            }
        });
        topicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
                viewPager.setCurrentItem(4);
            }
        });
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(5);
                viewPager.setCurrentItem(5);
            }
        });

        this.titleView = (TextView)findViewById(R.id.tView_title);

        //软件是否需要升级功能实现
        this.updater = new UpdateChecker(activity);
        // Common params go in first and OS after, so OS=Android replaces any common value under
        // that key.
        Map<String,String> headParams = new ArrayMap<>();
        headParams = YZMApplication.getInstance().addCommonParams(activity,headParams);
        headParams.put("OS","Android");
        // The config reply's info object gives url, message, versionName and versionCode, which
        // are passed on to updater.checkUpdate.
        YZMApplication.getManager().request(this, RequestHelper.getBaseUrl(this), "Utils/getConfig", headParams, null, null, new ApiCallbacks.RequestCallback()
        {
            @Override
            public void requestReturn(Context c, JSONObject result)
            {
                JSONObject data = result.optJSONObject("info");
                // An error reply carries no info object: there is nothing to check.
                if (data == null)
                {
                    return;
                }
                String downUrl = data.optString("url");
                String msg = data.optString("message");
                String remoteVerName = data.optString("versionName");
                // A missing versionCode reads as 0.
                int remoteVerCode = data.optInt("versionCode", 0);

                updater.checkUpdate(remoteVerName, remoteVerCode, msg, downUrl);
            }
        });

    }

    /**
     * 选择底部导航，改变相应分栏指示块的状态
     * @param index 页面序号
     */
    public void selectTab(int index)
    {
        // Indexes match the pager positions, and a value outside 0 to 5 changes nothing. For
        // example, selectTab(4) hides both the top group and navLayout, checks only topicButton
        // and uses the topic status bar colour. Every other index uses the basic colour.
        switch(index)
        {
            case 0://精选
                // Pages 0 to 2 each keep videoButton checked at the bottom and show the top group;
                // only the top button and the title differ.
                this.choiceButton.setChecked(true);
                this.videoButton.setChecked(true);
                this.subscribeButton.setChecked(false);
                this.topicButton.setChecked(false);
                this.userButton.setChecked(false);
                this.topGroup.setVisibility(View.VISIBLE);
                this.navLayout.setVisibility(View.VISIBLE);
                this.titleView.setText("精选");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
                break;
            case 1://分类
                this.categoryButton.setChecked(true);
                this.videoButton.setChecked(true);
                this.subscribeButton.setChecked(false);
                this.topicButton.setChecked(false);
                this.userButton.setChecked(false);
                this.topGroup.setVisibility(View.VISIBLE);
                this.navLayout.setVisibility(View.VISIBLE);
                this.titleView.setText("分类");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
                break;
            case 2://排行榜
                this.rankButton.setChecked(true);
                this.videoButton.setChecked(true);
                this.subscribeButton.setChecked(false);
                this.topicButton.setChecked(false);
                this.userButton.setChecked(false);
                this.topGroup.setVisibility(View.VISIBLE);
                this.navLayout.setVisibility(View.VISIBLE);
                this.titleView.setText("排行榜");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
                break;
            case 3://动态
                // Pages 3 and 5 hide only the top group and keep navLayout visible.
                this.topGroup.setVisibility(View.GONE);
                this.navLayout.setVisibility(View.VISIBLE);
                this.videoButton.setChecked(false);
                this.subscribeButton.setChecked(true);
                this.topicButton.setChecked(false);
                this.userButton.setChecked(false);
                this.titleView.setText("动态");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
                break;
            case 4://话题
                this.topGroup.setVisibility(View.GONE);
                // Page 4 is the only page that hides navLayout too.
                this.navLayout.setVisibility(View.GONE);
                this.videoButton.setChecked(false);
                this.subscribeButton.setChecked(false);
                this.topicButton.setChecked(true);
                this.userButton.setChecked(false);
                this.titleView.setText("发现");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_topic_bg), true);
                break;
            case 5://用户中心
                this.topGroup.setVisibility(View.GONE);
                this.navLayout.setVisibility(View.VISIBLE);
                this.videoButton.setChecked(false);
                this.subscribeButton.setChecked(false);
                this.topicButton.setChecked(false);
                this.userButton.setChecked(true);
                this.titleView.setText("账号");
                StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);
                break;
        }
    }

    /**
     * Re-asks only while the permission is still denied, the device is above KitKat and fewer than
     * two retries have been used. An empty grantResults, as when the request is interrupted,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode)
        {
            case writePermissionRequest:
                // Example: if the user denies three times, the first answer re-asks (count 1), the
                // second re-asks (count 2), and the third stops because the count is no longer
                // below 2.
                if(( grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)  && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT && permissionRetryCount < 2)
                {
                    permissionRetryCount++;
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionRequest);
                }
                break;

            // The phone-state code follows the same rule and draws on the same counter, so retries
            // used here leave fewer for the storage request.
            case phoneStatePermissionRequest:
                if(( grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)  && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT && permissionRetryCount < 2)
                {
                    permissionRetryCount++;
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, phoneStatePermissionRequest);
                }
                break;
        }
    }

    /**
     * 监听back键盘，两次退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Example: a press at time T shows the toast and records T. A press at T+1500 ms
            // exits, while a press at T+2500 ms shows the toast again and records the new time.
            if((System.currentTimeMillis() - lastBackPressTime) > 2000)
            {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            else
            {
                //退出程序
                System.exit(0);
            }
        }
        // Returns false for every key, including back, so the event is never reported as handled
        // here.
        return false;
    }

    /**
     * Serves the activity's static fragments by position. FragmentPagerAdapter calls getItem only
     * when no fragment for that page is in the FragmentManager yet.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            IGMBasicFragment fragment;
            switch (position) {
                case 0://精选
                    fragment = choiceFragment;
                    break;
                case 1://分类
                    fragment = videoTypeFragment;
                    break;
                case 2://排行榜
                    fragment = rankingFragment;
                    break;
                case 3://动态
                    fragment = subscribeFragment;
                    break;
                case 4://话题
                    fragment = topicFragment;
                    break;
                case 5://用户中心
                    fragment = userCenterFragment;
                    break;
                default:
                    // Positions from 0 to 5 match getCount's 6 pages; any other position throws.
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Returns no title, but the call still runs selectTab for that position, so asking for
            // a title also switches the tab state.
            selectTab(position);
            return null;
        }

    }

}
