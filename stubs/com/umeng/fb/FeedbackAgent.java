// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): d() opens a plain dialog saying the
// feedback service is not available here.
package com.umeng.fb;

import android.app.Activity;
import android.app.AlertDialog;

public class FeedbackAgent {
    private Activity activity;

    public FeedbackAgent(Activity activity) {
        this.activity = activity;
    }

    public void d() {
        new AlertDialog.Builder(activity)
                .setTitle("意见反馈")
                .setMessage("意见反馈服务在此不可用。")
                .setPositiveButton("确定", null)
                .show();
    }
}
