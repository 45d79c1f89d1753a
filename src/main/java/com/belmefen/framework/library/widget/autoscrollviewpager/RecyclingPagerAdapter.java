/*
 * instantiateItem hands getView the most recently destroyed view, or null, and adds the result to
 * the container. destroyItem removes the view and keeps it for reuse. The view itself is the page
 * key, matched by identity.
 */
package com.belmefen.framework.library.widget.autoscrollviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter whose pages come from getView, like a list adapter: views of destroyed pages are
 * kept and handed back as convertView.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final List<View> recycledViews = new ArrayList<View>();

    public RecyclingPagerAdapter() {
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes from the end, so the last destroyed view comes back first; an empty pool gives
        // null and getView must build one.
        View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
