/*
 * Generic list adapter base. getView takes a recycled or newly inflated ViewHolder for the one
 * layoutId, then passes it, with the item at that position, to the subclass's convert to fill the
 * views. The holder's root view is what the list shows.
 */
package com.selnolia.library.PhotoAlbum.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected LayoutInflater inflater;
	protected Context context;
	protected List<T> items;
	protected final int layoutId;

	public BaseListAdapter(Context context, List<T> items,
			final int layoutId) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// The adapter reads the list it was given each time it is asked, so the count follows
		// whatever is in that list now.
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id belongs to a row only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = obtainHolder(position, convertView, parent);
		convert(holder, getItem(position));
		return holder.getRootView();
	}

	private ViewHolder obtainHolder(int position, View convertView,
			ViewGroup parent) {
		return ViewHolder.get(context, convertView, parent, layoutId, position);
	}

	public abstract void convert(final ViewHolder vh, T item);
}
