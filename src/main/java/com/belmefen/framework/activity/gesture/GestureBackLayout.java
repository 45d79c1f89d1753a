/*
 * Lets the user drag an activity's content sideways and finishes the activity once it slides fully
 * out. attachToActivity moves the decor's first child into this layout, and it must run before any
 * drag, since contentView stays null until then. While the gesture is enabled, touches go to
 * ViewDragHelper. DragCallback stores the offset in contentLeft for onLayout and, on release,
 * settles at 0 or at the full width. computeScroll animates that settle until the helper goes idle
 * and onViewDragStateChanged finishes the activity.
 */
package com.belmefen.framework.activity.gesture;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content between the DecorView and the content. A drag that starts at the
 * tracked edge slides the content right; released past a third of the width (or flung right) it
 * slides out and the activity finishes, otherwise it slides back.
 */
public class GestureBackLayout extends FrameLayout {
    private Activity activity;
    private View contentView;
    private ViewDragHelper dragHelper;
    private int edgeFlags;
    private boolean enableGesture = true;
    private boolean finishing;
    private int contentLeft;

    public GestureBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        // ViewDragHelper treats a release slower than this as zero velocity, which sends it to the
        // one-third test in onViewReleased; at density 2 the floor is 800 px/s.
        dragHelper.setMinVelocity(400 * getResources().getDisplayMetrics().density);
    }

    /** Edge flags as in ViewDragHelper: 1 = left edge. */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
    }

    public void scrollToFinish() {
        finishing = true;
        dragHelper.smoothSlideViewTo(contentView, getWidth(), 0);
        invalidate();
    }

    void attachToActivity(Activity activity) {
        this.activity = activity;
        // Reads the theme's window background so the content keeps it. The id is 0 when the
        // attribute is not a resource, and setBackgroundResource(0) then clears the content's
        // background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        contentView = decor.getChildAt(0);
        contentView.setBackgroundResource(background);
        // The content must leave the decor before addView, since a view that already has a parent
        // cannot be added to another.
        decor.removeView(contentView);
        addView(contentView);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enableGesture && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // keep the content where the drag left it
        if (contentView != null) {
            // super.onLayout puts the child back at x 0; without this offset, any relayout during
            // a drag or settle would snap the content to the left.
            contentView.offsetLeftAndRight(contentLeft);
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // edgeFlags is 0 until setEdgeTrackingEnabled runs, and no edge matches 0, so no drag
            // starts before that.
            return child == contentView && dragHelper.isEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            finishing = false;
            SwipeBackUtils.prepareFinish(activity);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = releasedChild.getWidth();
            // A rightward fling finishes and a leftward one never does; at rest the position
            // decides. With width 1080, width / 3 is 360, so left 400 settles at 1080 and
            // finishes, while left 300 settles back at 0.
            finishing = xvel > 0 || (xvel == 0 && releasedChild.getLeft() > width / 3);
            dragHelper.settleCapturedViewAt(finishing ? width : 0, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // The isFinishing check keeps a second idle event from finishing twice. A settle back
            // to 0 leaves finishing false, so nothing happens then.
            if (state == ViewDragHelper.STATE_IDLE && finishing && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
