package com.belmefen.framework.activity.gesture;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Adds swipe-back to an activity: init() in onCreate after setContentView, postCreate() in
 * onPostCreate. The content is moved into a GestureBackLayout that follows a drag from the edge.
 */
public class SwipeBackHelper {
    private Activity activity;
    private GestureBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        // The window itself draws nothing, so the activity below shows where the content slides
        // away; GestureBackLayout gives the content the theme's window background instead.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        swipeBackLayout = new GestureBackLayout(activity);
    }

    public void postCreate() {
        swipeBackLayout.attachToActivity(activity);
    }

    public View findSwipeViewById(int id) {
        return swipeBackLayout == null ? null : swipeBackLayout.findViewById(id);
    }

    public GestureBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
