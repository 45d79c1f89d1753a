package com.selnolia.video;

import android.os.Looper;
import android.support.v4.util.ArrayMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub API server runs in-process and the app's base URL points at
 * it; waitFor runs the main looper until the answers of the app's requests have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start();
        }
        // Each Robolectric sandbox (e.g. another graphics mode) has its own server: point the app
        // at this one for every class.
        System.setProperty("api.base.url", server.baseUrl());
    }

    /** Logs in through the app's own request and saveLoginInfo, as the login screen does. */
    protected static void logIn(String username, String password) throws Exception {
        final android.content.Context app = RuntimeEnvironment.getApplication();
        final JSONObject[] answer = new JSONObject[1];
        Map<String, String> params = new ArrayMap<>();
        params.put("username", username);
        params.put("password", password);
        YZMApplication.getManager().request(app, server.baseUrl(), "User/Login", params, null, null,
                (context, json) -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        YZMApplication.getInstance().saveLoginInfo(app, answer[0].getJSONObject("info"));
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
