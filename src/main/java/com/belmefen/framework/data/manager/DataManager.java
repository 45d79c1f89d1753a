package com.belmefen.framework.data.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belmefen.framework.application.IGMApplication;
import com.belmefen.framework.network.api.ApiCallbacks;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends API requests: POSTs the params (multipart when a file is given) on a background thread and
 * hands the JSON answer to the callback on the main thread.
 *
 * When the connection fails or the answer is not JSON, the callback still runs, with
 * {"err":1,"msg":"网络连接失败，请稍后重试","info":{},"list":[]}: callers then show the message
 * through their error check, stop their spinners, and those that read info/list unguarded do not
 * crash.
 */
public class DataManager {

    private static final String FAILURE =
            "{\"err\":1,\"msg\":\"网络连接失败，请稍后重试\",\"info\":{},\"list\":[]}";

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public DataManager() {
    }

    public void request(final Context context, String baseUrl, String path, Map<String, String> params,
                        final String fileField, final FileBody file, final ApiCallbacks.RequestCallback callback) {
        ((IGMApplication) context.getApplicationContext()).buildCommonParams(context, params);
        // Copied because callers may reuse and change their map for the next request.
        final Map<String, String> values = new HashMap<String, String>(params);
        final String url = baseUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = new JSONObject(post(url, values, fileField, file));
                } catch (Exception e) {
                    json = failure();
                }
                final JSONObject result = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.requestReturn(context, result);
                    }
                });
            }
        }).start();
    }

    private static JSONObject failure() {
        try {
            return new JSONObject(FAILURE);
        } catch (JSONException e) {
            throw new RuntimeException(e); // FAILURE is a constant, valid JSON text
        }
    }

    private static String post(String url, Map<String, String> values, String fileField, FileBody file)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        byte[] body;
        if (file != null) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            ContentType text = ContentType.create("text/plain", "UTF-8");
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // A null value is sent as an empty field.
                builder.addTextBody(entry.getKey(), entry.getValue() == null ? "" : entry.getValue(), text);
            }
            builder.addPart(fileField, file);
            HttpEntity entity = builder.build();
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            entity.writeTo(buffer);
            body = buffer.toByteArray();
        } else {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body = form.toString().getBytes("UTF-8");
        }

        try {
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                answer.write(chunk, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
