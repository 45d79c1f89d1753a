package com.belmefen.framework.library.request;

import android.content.Context;

import com.belmefen.framework.application.IGMApplication;

/**
 * Gives the API base URL that requests are sent to.
 */
public class RequestHelper {

    /**
     * The JVM system property "api.base.url" when set (tests and local runs point it at the stub
     * server), else the application's channel URL.
     */
    public static String getBaseUrl(Context context) {
        String url = System.getProperty("api.base.url");
        if (url != null && url.length() > 0) {
            return url;
        }
        return ((IGMApplication) context.getApplicationContext()).getChannel();
    }
}
