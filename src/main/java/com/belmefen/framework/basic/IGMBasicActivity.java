/*
 * Base activity that applies an optional status bar color, inflates the subclass layout, can set
 * up left-edge swipe-to-go-back through SwipeBackHelper, and reports resume and pause to
 * MobclickAgent. onCreate runs a fixed sequence: color, content view, saved bundle, setActivity,
 * gesture setup, onLoader, then registration in IGMApplication's static list, which onDestroy
 * undoes. isGestureBack decides in several places whether mHelper exists, so it should return the
 * same value for the life of the activity.
 */
package com.belmefen.framework.basic;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belmefen.framework.activity.gesture.GestureBackLayout;
import com.belmefen.framework.activity.gesture.SwipeBackHelper;
import com.belmefen.framework.activity.gesture.SwipeBackUtils;
import com.belmefen.framework.application.IGMApplication;
import com.umeng.analytics.MobclickAgent;

public abstract class IGMBasicActivity extends Activity {
    public SwipeBackHelper mHelper;
    public GestureBackLayout mGestureBackLayout;
    public Bundle bundle;
    public Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getStatusBarColor() != 0) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getStatusBarColor());
        }
        // The layout is set before gesture setup and before onLoader, so the subclass's views
        // exist when onLoader runs.
        setContentView(getLayout());
        bundle = savedInstanceState;
        setActivity();
        // mHelper is created only here. When isGestureBack is false it stays null, so
        // getGestureBackLayout, setGestureBackEnable and scrollToFinishActivity must only be used
        // with gesture back enabled.
        if (isGestureBack()) {
            mHelper = new SwipeBackHelper(this);
            mHelper.init();
            mGestureBackLayout = getGestureBackLayout();
            mGestureBackLayout.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }
        MobclickAgent.a(true);
        onLoader();
        IGMApplication.addActivity(thisActivity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reached only when isGestureBack is true, which matches the helper built in onCreate.
        if (isGestureBack()) {
            mHelper.postCreate();
        }
    }

    // can override this method for setting color
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public View findViewById(int id) {
        // Searches the window first. With gesture back on and the helper present, a miss falls
        // back to the helper's own lookup.
        View view;
        if (isGestureBack()) {
            view = super.findViewById(id);
            if (view == null && mHelper != null) {
                view = mHelper.findSwipeViewById(id);
            }
        } else {
            view = super.findViewById(id);
        }
        return view;
    }

    public GestureBackLayout getGestureBackLayout() {
        return mHelper.getSwipeBackLayout();
    }

    public void setGestureBackEnable(boolean isEnable) {
        getGestureBackLayout().setEnableGesture(isEnable);
    }

    /**
     * Prepares the activity through SwipeBackUtils before the layout animates off-screen. Requires
     * gesture back.
     */
    public void scrollToFinishActivity() {
        SwipeBackUtils.prepareFinish(this);
        getGestureBackLayout().scrollToFinish();
    }

    // ~~~~~~~~ abstract api ~~~~~~~~
    public abstract int getLayout();

    public abstract void onLoader();

    public abstract void onRefresh();

    public abstract void onLoadMore();

    /**
     * An override can change what thisActivity refers to. That reference is the one registered in
     * onCreate and removed in onDestroy.
     */
    public void setActivity() {
        thisActivity = this;
    }

    /**
     * @return true if can gesture back
     */
    public abstract boolean isGestureBack();

    // ~~~~~~~~ abstract api end ~~~~~~~~

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same reference that onCreate added, so the static list does not keep
        // destroyed activities.
        IGMApplication.removeActivity(thisActivity);
    }
}
