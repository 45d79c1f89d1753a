package com.belmefen.framework.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.widget.SweetAlert.SweetAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static view helpers shared by the screens: images, alerts, toasts, loading overlay, time text.
 */
public class ViewHelper {

    private static final String LOADING_TAG = "ViewHelper.loading";

    /**
     * Shows url in view through the Universal Image Loader; bar (may be null) is visible while it
     * loads. An empty, null or "null" url shows no image.
     */
    public static void loadImage(String url, ImageView view, final ProgressBar bar, Context context) {
        if ("null".equals(url)) {
            url = null;
        }
        ImageLoadingListener listener = null;
        if (bar != null) {
            listener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    bar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    bar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    bar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    bar.setVisibility(View.GONE);
                }
            };
        }
        ImageLoader.getInstance().displayImage(url, view, listener);
    }

    public static boolean isLoggedIn(Context context) {
        String uid = new LocalStorage(context).getString("uid");
        return uid != null && uid.length() > 0;
    }

    /**
     * type 1 shows a success alert, 2 an error alert.
     */
    public static void showAlert(Activity activity, int type, String text) {
        showAlertWithListener(activity, type, text, null);
    }

    /**
     * Like showAlert; the confirm button closes the alert, then calls listener (may be null).
     */
    public static void showAlertWithListener(Activity activity, int type, String text,
                                             final SweetAlertDialog.OnSweetClickListener listener) {
        int alertType = type == 1 ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.ERROR_TYPE;
        new SweetAlertDialog(activity, alertType)
                .setTitleText(text)
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if (listener != null) {
                            listener.onClick(sweetAlertDialog);
                        }
                    }
                })
                .show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts a centred spinner over the activity's content and returns it; if one is already shown,
     * returns that one.
     */
    public static View showLoading(Activity activity) {
        return showLoadingView(activity, null);
    }

    /**
     * Shows the same overlay as showLoading(Activity); the mode does not change it.
     */
    public static void showLoading(Activity activity, int mode) {
        showLoading(activity);
    }

    /**
     * The loading overlay with message (may be null) under the spinner.
     */
    public static View showLoadingView(Activity activity, String message) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View shown = content.findViewWithTag(LOADING_TAG);
        if (shown != null) {
            return shown;
        }
        LinearLayout overlay = new LinearLayout(activity);
        overlay.setTag(LOADING_TAG);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.addView(new ProgressBar(activity));
        if (message != null) {
            TextView text = new TextView(activity);
            text.setText(message);
            overlay.addView(text);
        }
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Removes the overlay; nothing happens if it was already removed.
     */
    public static void hideLoading(Activity activity, View loading) {
        if (loading.getParent() != null) {
            ((ViewGroup) loading.getParent()).removeView(loading);
        }
    }

    /**
     * Unix seconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
    }

    /**
     * A numeric text is taken as unix seconds; any other text is returned as it is.
     */
    public static String formatTime(String seconds) {
        try {
            return formatTime(Long.parseLong(seconds));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    /**
     * Two digits, zero padded: 5 gives "05".
     */
    public static String formatTimePart(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens url with ACTION_VIEW; mode 0 (the only one used) is the external browser.
     */
    public static void openLink(Activity activity, int mode, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * mode is an ActivityInfo.SCREEN_ORIENTATION_* value; callers pass 1, portrait.
     */
    public static void setWindowMode(Activity activity, int mode) {
        activity.setRequestedOrientation(mode);
    }

    /**
     * Writes bitmap as JPEG to dirName/fileName on external storage (or the files dir when it is not
     * mounted) and returns the file's absolute path. A null bitmap is reported as an IOException.
     */
    public static String saveBitmap(String fileName, Bitmap bitmap, String dirName, Activity activity)
            throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap");
        }
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : activity.getFilesDir();
        File dir = new File(root, dirName);
        dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    // Decodes nothing: the hidden strings stay as they are.
    public static String decodeString(String s) {
        return s;
    }
}
