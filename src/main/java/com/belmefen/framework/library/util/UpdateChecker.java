package com.belmefen.framework.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Offers an update when the server's version code is higher than the installed one.
 */
public class UpdateChecker {

    protected Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the update dialog only when versionCode is newer; silent otherwise.
     */
    public void checkUpdate(String versionName, int versionCode, String message, String url) {
        showIfNewer(versionName, versionCode, message, url);
    }

    /**
     * Returns true when versionCode is newer than the installed app and the dialog was shown; its
     * confirm button opens url.
     */
    protected boolean showIfNewer(String versionName, int versionCode, String message, final String url) {
        int installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (versionCode <= installed) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(message)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
        return true;
    }
}
