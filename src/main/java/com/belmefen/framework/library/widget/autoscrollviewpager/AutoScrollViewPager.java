/*
 * One Handler message drives the scrolling: startAutoScroll queues MSG_SCROLL after interval, and
 * each delivery moves one page and queues the next while autoScroll holds. Touch down removes the
 * pending message and up or cancel queues a full interval again, so the pager waits after a swipe.
 * Detaching removes the message and reattaching requeues it if autoScroll is still set. Only
 * scrollOnce clears autoScroll, when there is no next page and cycling is off or there are no
 * pages.
 */
package com.belmefen.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page every interval once startAutoScroll is called; with cycle
 * on it goes back to the first page after the last. Paused while the user touches it.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final int MSG_SCROLL = 0;

    private long interval = 1500;
    private boolean cycle = true;
    private boolean autoScroll;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            scrollOnce();
            if (autoScroll) {
                sendEmptyMessageDelayed(MSG_SCROLL, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps a single pending message, so repeated calls don't speed up the
        // scrolling.
        handler.removeMessages(MSG_SCROLL);
        handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
    }

    private void scrollOnce() {
        // A missing adapter counts as 0 pages, which ends the auto scroll.
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        int next = getCurrentItem() + 1;
        // With 3 pages on page 2, next is 3, not below 3, so with cycle it returns to 0.
        if (next < count) {
            setCurrentItem(next, true);
        } else if (cycle && count > 0) {
            setCurrentItem(0, true);
        } else {
            autoScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (autoScroll) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handler.removeMessages(MSG_SCROLL);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.removeMessages(MSG_SCROLL);
                handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            handler.removeMessages(MSG_SCROLL);
            handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // no timer runs while the pager is off screen (or its fragment is gone)
        handler.removeMessages(MSG_SCROLL);
        super.onDetachedFromWindow();
    }
}
