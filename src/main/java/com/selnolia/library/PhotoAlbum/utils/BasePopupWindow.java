/*
 * Base for popups built around an existing content view. The constructor stores the view, its
 * context and the items, and passes any extra params to setParams. It then makes the popup dismiss
 * on an outside touch and calls the subclass hooks initViews, initData and initEvents, in that
 * order.
 */
package com.selnolia.library.PhotoAlbum.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

public abstract class BasePopupWindow<T> extends PopupWindow {
	protected List<T> items;
	protected Context context;
	protected View contentView;

	public BasePopupWindow(View contentView, int width, int height,
			boolean focusable, List<T> items) {
		// An empty array rather than null, so the params check below skips setParams.
		this(contentView, width, height, focusable, items, new Object[0]);
	}

	public BasePopupWindow(View contentView, int width, int height,
			boolean focusable, List<T> items, Object... params) {
		super(contentView, width, height, focusable);

		this.contentView = contentView;
		this.context = contentView.getContext();
		// A null items list leaves the field unset, so subclasses see null there.
		if (items != null)
			this.items = items;
		if (params != null && params.length > 0)
			setParams(params);

		// A background drawable is set so PopupWindow handles touches outside its bounds, which
		// the interceptor below turns into a dismiss.
		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
		setOutsideTouchable(true);
		// Dismiss the popup when a touch lands outside of it
		setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					BasePopupWindow.this.dismiss();
					return true;
				}
				return false;
			}
		});
		// These hooks run while the subclass constructor is still inside its super call, so the
		// subclass's own field initializers have not run yet when they are called.
		initViews();
		initData();
		initEvents();
	}

	public View findView(int id) {
		return contentView.findViewById(id);
	}

	public abstract void initViews();

	protected abstract void setParams(Object... params);

	public abstract void initData();

	public abstract void initEvents();
}
