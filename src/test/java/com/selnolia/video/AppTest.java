package com.selnolia.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belmefen.framework.data.manager.DataManager;
import com.belmefen.framework.library.util.ViewHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub API server runs in-process and the app's base URL points at
 * it; waitFor runs the main looper until the answers of the app's requests have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Next answers set by answerNext, keyed by path; JVM-wide, as the proxy is. */
    @SuppressWarnings("unchecked")
    private static Map<String, Queue<String[]>> overrides() {
        return (Map<String, Queue<String[]>>) System.getProperties().get("api.overrides");
    }

    /**
     * One server per JVM: test classes with other Robolectric settings run in other sandboxes.
     * The app talks to it through a proxy, which answerNext can make answer otherwise or later.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("api.base.url") == null) {
            String server = ApiServer.start().baseUrl();
            Map<String, Queue<String[]>> overrides = new ConcurrentHashMap<>();
            System.getProperties().put("api.overrides", overrides);
            HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy.setExecutor(Executors.newCachedThreadPool());
            proxy.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "").toLowerCase();
                Queue<String[]> next = overrides.get(path);
                String[] rule = next == null ? null : next.poll();
                byte[] body;
                int status = 200;
                try {
                    if (rule != null) {
                        Thread.sleep(Long.parseLong(rule[1]));
                    }
                    if (rule != null && rule[0] != null) {
                        body = rule[0].getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    } else {
                        HttpURLConnection c = (HttpURLConnection) new URL(server + exchange.getRequestURI().toString().replaceFirst("^/+", "")).openConnection();
                        c.setRequestMethod(exchange.getRequestMethod());
                        String type = exchange.getRequestHeaders().getFirst("Content-Type");
                        if (type != null) {
                            c.setRequestProperty("Content-Type", type);
                        }
                        byte[] sent = exchange.getRequestBody().readAllBytes();
                        if (sent.length > 0) {
                            c.setDoOutput(true);
                            c.getOutputStream().write(sent);
                        }
                        status = c.getResponseCode();
                        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                        body = in == null ? new byte[0] : in.readAllBytes();
                        if (c.getContentType() != null) {
                            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
                        }
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            proxy.start();
            System.setProperty("api.base.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
        }
    }

    /**
     * The next request to path (as "Index/getHotVideo") gets json instead of the server's answer,
     * or the server's own when json is null, after delayMs. Calls for one path queue up in order.
     * The requests already on their way are answered first, so that none of them takes it.
     */
    protected static void answerNext(String path, String json, long delayMs) throws Exception {
        settle();
        overrides().computeIfAbsent(path.toLowerCase(), k -> new ConcurrentLinkedQueue<>()).add(new String[]{json, String.valueOf(delayMs)});
    }

    /** The next request to path gets an ordinary failure, err 1 with a message. */
    protected static void failNext(String path) throws Exception {
        answerNext(path, "{\"err\":1,\"msg\":\"出错了\"}", 0);
    }

    /**
     * Ends a test once its requests and image loads have been answered and handled, and drops the
     * answers set and not yet used, so that one test's leftovers reach no other.
     */
    @After
    public void clearOverrides() throws Exception {
        settle();
        overrides().clear();
    }

    /**
     * Runs the main looper until no request or image load that the app started is on its way and
     * what their answers posted has run. Quiet is taken from two looks in a row, as what an answer
     * starts shows in the second, and a load handed to a pool's thread in neither for a moment.
     */
    protected static void settle() throws Exception {
        final int[] quiet = {0};
        waitFor(() -> (quiet[0] = working() ? 0 : quiet[0] + 1) == 2);
    }

    /** Whether a thread other than this one runs a request, an image load or other app code. */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            if (stack.length == 0 && thread.getKey().getName().matches("Thread-\\d+")) {
                return true; // a request's thread, started and not yet running
            }
            for (StackTraceElement frame : stack) {
                String name = frame.getClassName();
                if (name.startsWith(DataManager.class.getName()) || name.startsWith("com.selnolia.")
                        || name.startsWith("com.nostra13.universalimageloader.core.") && !name.contains(".assist.")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static String baseUrl() {
        return System.getProperty("api.base.url");
    }

    /** Logs in through the app's own request and saveLoginInfo, as the login screen does. */
    protected static void logIn(String username, String password) throws Exception {
        JSONObject answer = call("User/Login", "username", username, "password", password);
        YZMApplication.getInstance().saveLoginInfo(RuntimeEnvironment.getApplication(), answer.getJSONObject("info"));
    }

    /** Sends a request through the app's DataManager (with the user params when logged in) and returns the answer. */
    protected static JSONObject call(String path, String... keyValues) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> params = new ArrayMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        if (ViewHelper.isLoggedIn(app)) {
            YZMApplication.getInstance().addCommonParams(app, params);
        }
        final JSONObject[] answer = new JSONObject[1];
        YZMApplication.getManager().request(app, baseUrl(), path, params, null, null, (c, json) -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Asserts that the answer reports success (err 0) and returns it. */
    protected static JSONObject ok(JSONObject answer) {
        assertEquals(answer.toString(), 0, answer.optInt("err"));
        return answer;
    }

    /** The text of the TextView id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Data rows an XListView holds (without its header and footer). */
    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - 2;
    }

    /** Data row k of an XListView as the adapter makes it (its header is position 0). */
    protected static View cell(ListView list, int k) {
        return list.getAdapter().getView(k + 1, null, list);
    }

    /** Taps the XListView's "加载更多" footer and waits until the page has come in. */
    protected static void loadMore(ListView list) throws Exception {
        View footerRow = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        final TextView footer = (TextView) ((ViewGroup) footerRow).getChildAt(0);
        footer.performClick();
        assertEquals("加载中...", footer.getText().toString());
        waitFor(() -> footer.getText().toString().equals("加载更多"));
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

    /** Draws one frame of the window, which moves on running scroll animations. */
    protected static void frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
