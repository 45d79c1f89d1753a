// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): no analytics here, every call is a no-op.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void a(boolean enabled) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
