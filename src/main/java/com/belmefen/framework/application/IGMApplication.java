/*
 * Keeps one process-wide list of live activities, holds per-app credential strings, and declares
 * the hooks a concrete application must supply: key transformation, common request parameters,
 * channel and image display options. The activity list and the DataManager are static, so every
 * caller in the process sees the same instances. The base activity classes add and remove entries
 * through the static methods here.
 */
package com.belmefen.framework.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.belmefen.framework.data.manager.DataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedList;
import java.util.Map;

public abstract class IGMApplication extends Application {
    /**
     * Keeps insertion order. remove drops only the first matching entry, so an activity added
     * twice needs two removals.
     */
    private static LinkedList<Activity> activityStack = new LinkedList<>();

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public String appKey = "YOUR_APP_KEY";
    public String weixinAppId = "YOUR_WEIXIN_APP_ID";
    public String weixinAppSecret = "YOUR_WEIXIN_APP_SECRET";
    public String qqAppId = "YOUR_QQ_APP_ID";
    public String umengAppKey = "YOUR_UMENG_APP_KEY";
    public String umengAppId = "YOUR_UMENG_APP_ID";
    public String umengAppSecret = "YOUR_UMENG_APP_SECRET";

    public abstract String transformKey(String key);

    public abstract Map<String, String> buildCommonParams(Context context, Map<String, String> params);

    /**
     * 获取渠道号
     */
    public abstract String getChannel();

    public abstract DisplayImageOptions getImageLoaderConfig();

    private static DataManager sharedManager = null;

    /**
     * Creates the DataManager on the first call and returns that same instance on every later
     * call.
     */
    public static DataManager getManager() {
        if (sharedManager == null) {
            sharedManager = new DataManager();
        }
        return sharedManager;
    }
}
