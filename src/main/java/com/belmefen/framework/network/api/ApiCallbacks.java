package com.belmefen.framework.network.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * Callback types of DataManager requests.
 */
public class ApiCallbacks {

    /**
     * Receives the server's JSON answer on the main thread.
     */
    public interface RequestCallback {
        void requestReturn(Context context, JSONObject json);
    }
}
