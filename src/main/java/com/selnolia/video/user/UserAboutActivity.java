/*
 * Sets up the about screen. It sets the status bar color and the title, shows the installed
 * version name, and wires rows to rate the app in a store, open the agreement page, open feedback
 * and check for an update. The update check sends the common parameters plus OS=Android to
 * Utils/getConfig. It then passes the reply's version name, version code, message and url to an
 * UpdateDialog that is created once in onLoader.
 */
package com.selnolia.video.user;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.widget.UpdateDialog;
import com.umeng.fb.FeedbackAgent;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.other.OtherWebActivity;

import java.util.Map;

import org.json.JSONObject;

public class UserAboutActivity extends IGMBasicActivity {

    @Override
    public int getLayout() {
        return R.layout.user_about_layout;
    }

    @Override
    public void onLoader() {

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        Button btn_back = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tv_title = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.finish();
            }
        });
        tv_title.setText("关于");

        TextView version = (TextView) thisActivity.findViewById(R.id.tVVersion);
        TextView update = (TextView) thisActivity.findViewById(R.id.tVUpdate);

        TextView tv_agreement = (TextView) thisActivity.findViewById(R.id.tVAgreement);

        RelativeLayout rL_update = (RelativeLayout) thisActivity.findViewById(R.id.lLUpdate);
        RelativeLayout rL_feedback = (RelativeLayout) thisActivity.findViewById(R.id.lLFeedback);
        RelativeLayout rL_score = (RelativeLayout) thisActivity.findViewById(R.id.lLScore);

        PackageManager manager = this.getPackageManager();
        // If the package lookup fails, the version label keeps whatever text the layout gave it.
        // Otherwise versionName 1.2 shows as V1.2.
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version.setText("V" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {

        }

        rL_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The market scheme opens the listing for this package name in whichever installed
                // app handles it. NEW_TASK starts that app in its own task.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app store is installed to show the listing.
                }

            }
        });

        tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The aid extra is passed as the string "1", not an int, so the receiving screen
                // must read it as a string extra.
                intent.putExtra("aid", "1");
                intent.setClass(thisActivity, OtherWebActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        rL_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new agent, bound to this activity, is built on each tap.
                FeedbackAgent agent = new FeedbackAgent(thisActivity);
                agent.d();
            }
        });

        // Created before the update listener can fire, so every check reuses this one dialog.
        updateDialog = new UpdateDialog(thisActivity);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, map);
                // Added after the common parameters, so it replaces any OS value they contain.
                params.put("OS", "Android");
                YZMApplication.getManager().request(UserAboutActivity.this, RequestHelper.getBaseUrl(UserAboutActivity.this),
                        "Utils/getConfig", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jsonObject) {
                        // An error reply is reported and read no further. A missing versionCode
                        // becomes 0, and missing strings become empty.
                        if (YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                            return;
                        }
                        JSONObject info = jsonObject.optJSONObject("info");
                        String url = info.optString("url");
                        String message = info.optString("message");
                        String versionName = info.optString("versionName");
                        int versionCode = info.optInt("versionCode", 0);
                        // No comparison with the installed version is made here. All four values,
                        // empty ones included, go straight to showUpdate.
                        updateDialog.showUpdate(versionName, versionCode, message, url);
                    }
                });

            }
        });
    }

    /**
     * Public, and assigned in onLoader. It is null until onLoader runs.
     */
    public UpdateDialog updateDialog;

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return true;
    }
}
