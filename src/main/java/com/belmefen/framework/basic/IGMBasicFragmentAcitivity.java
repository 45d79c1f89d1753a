/*
 * FragmentActivity counterpart of the basic activity. It applies an optional status bar color,
 * sets the subclass layout, can set up left-edge swipe-back through SwipeBackHelper, and then
 * calls setActivity and onLoader. Resume and pause are reported to MobclickAgent using the
 * activity field, and onDestroy removes that field's value from IGMApplication's static list.
 * Unlike the basic activity, gesture setup happens before setActivity, and no saved-state bundle
 * is kept.
 */
package com.belmefen.framework.basic;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belmefen.framework.activity.gesture.GestureBackLayout;
import com.belmefen.framework.activity.gesture.SwipeBackHelper;
import com.belmefen.framework.application.IGMApplication;
import com.umeng.analytics.MobclickAgent;

public abstract class IGMBasicFragmentAcitivity extends FragmentActivity {
    public SwipeBackHelper gestureHelper;
    public Activity activity;
    public GestureBackLayout gestureBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getStatusBarColor() != 0) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getStatusBarColor());
        }
        setContentView(getLayoutId());
        // gestureHelper is created only here. If isGestureBack is false it stays null and
        // getGestureBackLayout would throw, so isGestureBack must answer the same for the whole
        // lifetime.
        if (isGestureBack()) {
            gestureHelper = new SwipeBackHelper(this);
            gestureHelper.init();
            gestureBackLayout = getGestureBackLayout();
            gestureBackLayout.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }
        // activity is assigned after gesture setup but before onLoader, so onLoader and the
        // lifecycle callbacks below can use it.
        setActivity();
        onLoader();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isGestureBack()) {
            gestureHelper.postCreate();
        }
    }

    // can override this method for setting color
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public View findViewById(int id) {
        // Uses the swipe helper's lookup only when the window search returns null and the helper
        // has been created.
        View view;
        if (isGestureBack()) {
            view = super.findViewById(id);
            if (view == null && gestureHelper != null) {
                view = gestureHelper.findSwipeViewById(id);
            }
        } else {
            view = super.findViewById(id);
        }
        return view;
    }

    public GestureBackLayout getGestureBackLayout() {
        return gestureHelper.getSwipeBackLayout();
    }

    // ~~~~~~~~ abstract api ~~~~~~~~
    public abstract int getLayoutId();

    public abstract void onLoader();

    public void setActivity() {
        activity = this;
    }

    /**
     * @return true if can gesture back
     */
    public abstract boolean isGestureBack();

    // ~~~~~~~~ abstract api end ~~~~~~~~

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity field, which is this by default but follows any setActivity
        // override.
        MobclickAgent.onResume(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same activity field as the analytics calls, so an overridden setActivity
        // changes which entry is removed.
        IGMApplication.removeActivity(activity);
    }
}
