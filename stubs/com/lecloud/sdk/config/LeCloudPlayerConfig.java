// Stand-in for the LeCloud player SDK's setup (com.lecloud.sdk.config.LeCloudPlayerConfig): there is no CDE
// service here; init() reports core and CDE start success to the listener at once.
package com.lecloud.sdk.config;

import android.content.Context;

import com.lecloud.sdk.listener.OnInitCmfListener;

import java.util.LinkedHashMap;

public class LeCloudPlayerConfig {
    private static int hostType;
    private static OnInitCmfListener mInitCmfListener;

    public static void setHostType(int type) {
        hostType = type;
    }

    public static void setmInitCmfListener(OnInitCmfListener listener) {
        mInitCmfListener = listener;
    }

    public static void init(Context context, LinkedHashMap<String, String> params) {
        if (mInitCmfListener != null) {
            mInitCmfListener.onCmfCoreInitSuccess();
            mInitCmfListener.onCdeStartSuccess();
        }
    }
}
