package com.belmefen.framework.library.widget;

import android.app.Activity;
import android.widget.Toast;

import com.belmefen.framework.library.util.UpdateChecker;

/**
 * Manual update check: like UpdateChecker, but says so when the app is already the newest.
 */
public class UpdateDialog extends UpdateChecker {

    public UpdateDialog(Activity activity) {
        super(activity);
    }

    public void showUpdate(String versionName, int versionCode, String message, String url) {
        if (!showIfNewer(versionName, versionCode, message, url)) {
            Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
