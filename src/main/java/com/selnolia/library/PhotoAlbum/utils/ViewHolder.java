/*
 * Holds one inflated row view and caches its child views by id. get reuses the holder stored in a
 * recycled view's tag, or inflates the layout and tags the new root with a new holder. findView
 * looks a child up once and serves later calls from the SparseArray. The setters return the holder
 * so calls can be chained.
 */
package com.selnolia.library.PhotoAlbum.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
  private final SparseArray<View> views;
  private View rootView;
  private int position;

  public ViewHolder(Context context, ViewGroup parent,
      int layoutId,
                    int position) {
    this.position = position;
    this.views = new SparseArray<View>();
    // Inflating with attachToRoot false applies the parent's layout params without adding the
    // view, leaving the list to add it.
    rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
    rootView.setTag(this);
  }

  public static ViewHolder get(Context context, View convertView,
                               ViewGroup parent,
                               int layoutId,
                               int position) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder(context, parent, layoutId, position);
    } else {
      // Needs a convertView that came from this class, since only the constructor here sets the
      // tag to a ViewHolder.
      holder = (ViewHolder) convertView.getTag();
      holder.position = position;
    }
    return holder;
  }

  public View getRootView() {
    return rootView;
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int viewId) {
    View view = views.get(viewId);
    if (view == null) {
      view = rootView.findViewById(viewId);
      // A missing id stores null, so the next call searches the tree again. The cast is unchecked,
      // so a wrong type fails at the caller's assignment.
      views.put(viewId, view);
    }
    return (T) view;
  }

  public ViewHolder setText(int viewId, String text) {
    TextView tv = findView(viewId);
    tv.setText(text);
    return this;
  }

  public ViewHolder setImageResource(int viewId, int resId) {
    ImageView view = findView(viewId);
    view.setImageResource(resId);
    return this;
  }

  public ViewHolder loadImage(int viewId, String url) {
    ImageView imageView = findView(viewId);
	  // Hands the URL and the image view to the shared ImageLoader instance created with LIFO
	  // type.
	  ImageLoader.getInstance(3,ImageLoader.Type.LIFO).loadImage(url,imageView);
    return this;
  }
}
