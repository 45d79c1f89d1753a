/*
 * Supplies banner pages for a pager from a JSON array of objects, and reads imgurl and link_url
 * from each object. In loop mode it reports a huge page count and folds every position back onto
 * the array with modulo, so paging seems endless. Each page loads its image through ViewHelper. A
 * tap either opens the in-app video screen or hands the link to another app.
 */
package com.selnolia.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.autoscrollviewpager.RecyclingPagerAdapter;
import com.selnolia.video.R;
import com.selnolia.video.player.VideoInfoActivity;

import org.json.JSONArray;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

    private Context context;
    private int itemCount;
    private int screenWidth;
    private boolean loop;
    private JSONArray banners;

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }


    /**
     * context must be an Activity, because the screen width is read from its window manager. The
     * banner count is captured once, here.
     */
    public ImagePagerAdapter(Context context, boolean loop, JSONArray banners) {
        this.context = context;
        this.itemCount = banners.length();
        this.loop = loop;
        this.banners = banners;

        // Used below as the image height, so a banner is as tall as the screen is wide.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public int getCount() {
        // An empty array reports 0 even in loop mode, which also keeps getRealPosition from taking
        // a modulo by zero.
        return loop && itemCount > 0 ? Integer.MAX_VALUE : itemCount;
    }

    private int getRealPosition(int position) {
        // For example, with 3 banners, pager position 7 maps to banner 1.
        return loop ? position % itemCount : position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup container) {
        BannerViewHolder holder = null;
        if (view == null) {
            holder = new BannerViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.general_cell_banner_item, null);
            holder.imageView = (ImageView) view.findViewById(R.id.adv_image);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, screenWidth);
            holder.imageView.setLayoutParams(layoutParams);
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.waiting_bar);
            view.setTag(holder);
        } else {
            holder = (BannerViewHolder) view.getTag();
        }
        // The listener is set on every call, not only when the view is inflated. A recycled view
        // therefore sends its tap to the banner at this position, not the one it showed before.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strUrl = banners.optJSONObject(getRealPosition(position)).optString("link_url");

                // Links on the site's getVideo path open in the app. The last path segment is the
                // video id, e.g. a link ending in /getVideo/123 passes vid 123 to
                // VideoInfoActivity.
                if(strUrl.indexOf("http://www.video-site.example/video/getVideo/")>=0)
                {
                    //打开站内视频播放
                    String[] urlParts = strUrl.split("/");
                    String videoID = urlParts[urlParts.length - 1];

                    Intent intent = new Intent();

                    intent.putExtra("vid", videoID);
                    intent.setClass(context, VideoInfoActivity.class);
                    context.startActivity(intent);

                }
                else
                {
                    //调用外部打开
                    Uri uri = Uri.parse(strUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app opens this link: the tap does nothing
                    }
                }

            }
        });


        // A missing imgurl reads as an empty string, so only values longer than one character
        // trigger a load.
        if(banners.optJSONObject(getRealPosition(position)).optString("imgurl").length()>1)
        {
            ViewHelper.loadImage(banners.optJSONObject(getRealPosition(position)).optString("imgurl"), holder.imageView, holder.progressBar, context);
        }
        return view;
    }


    /**
     * Kept in the view's tag so that a reused view skips findViewById.
     */
    private static class BannerViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

}
