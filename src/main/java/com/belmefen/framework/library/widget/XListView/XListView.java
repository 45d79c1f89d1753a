// ListView with pull-down-to-refresh (a header that grows with the pull) and a "load more" footer
// that loads the next page when tapped or when the list is scrolled up to its end.
package com.belmefen.framework.library.widget.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Touch events drive the header and its refresh, and the scroll listener together with the
 * footer's click drive loading more; the refreshing and loading flags stay set until the owner
 * calls stopRefresh or stopLoadMore.
 */
public class XListView extends ListView {

    /**
     * onRefresh fires once per release past threshold and onLoadMore once per load; until the
     * matching stop call, no further call of the same kind is made.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private TextView headerText;   // its height follows the pull
    private TextView footerText;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    /**
     * Direction of the last nonzero move, so reaching the end only loads more after an upward
     * drag.
     */
    private boolean pullingUp;
    /**
     * -1 means no previous point: the next event stores its own Y, so the first move of a gesture
     * gives dy 0 instead of a jump from the last gesture.
     */
    private float lastY = -1;
    private int threshold;         // header height past which a release refreshes

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // Converted from dp: at density 2, the padding is 24 px and threshold is 120 px.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);

        // Header and footer are added here, before any setAdapter, and stay for good: the header
        // is always position 0, so data row k sits at position k + 1.
        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        // Height 0 hides the header until a pull grows it.
        header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(padding, padding, padding, padding);
        footerText.setText("加载更多");
        // Stays hidden until setPullLoadEnable(true).
        footerText.setVisibility(View.GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and the footer, so the last position is the footer:
                // loading starts when the footer is in view, the scroll has stopped and the last
                // move was upward.
                if (scrollState == SCROLL_STATE_IDLE && pullingUp && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerText.setText("加载更多");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY < 0) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y, not affected by the list's own offset.
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (dy != 0) {
                    // A move of 0 keeps the previous direction.
                    pullingUp = dy < 0;
                }
                int height = headerText.getLayoutParams().height;
                // Grows only at the top, while not refreshing, and either already open or pulled
                // down; once it is open, upward moves shrink it. Half the finger move is applied:
                // at density 2, reaching 120 px takes a 240 px pull.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    setHeaderHeight(height + (int) (dy / 2));
                    headerText.setText(headerText.getLayoutParams().height >= threshold ? "松开刷新" : "下拉刷新");
                    // Keeps position 0 on top so the list does not scroll away while the header
                    // grows.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && headerText.getLayoutParams().height > 0) {
                    if (headerText.getLayoutParams().height >= threshold) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The list still gets every event, so scrolling and taps keep working.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        // Clamped because upward moves can take the height below 0.
        headerText.getLayoutParams().height = Math.max(height, 0);
        headerText.requestLayout();
    }

    private void startRefresh() {
        refreshing = true;
        // Held at threshold height until stopRefresh; pulls are ignored meanwhile.
        setHeaderHeight(threshold);
        headerText.setText("刷新中...");
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // A tap and a scroll to the end can't start two loads, and nothing loads during a refresh.
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerText.setText("加载中...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }
}
