/*
 * Sends one request to the account API on a new thread and reports the outcome through a callback.
 * start spawns the thread, and execute builds the connection from the action, the optional headers
 * and the optional JSON body. It then either hands the reply stream to onStream or reads the whole
 * reply as UTF-8 text. Exactly one of onSuccess and onFailure follows, unless onStream consumes
 * the stream.
 */
package com.lorsalix.mamamia.net;

import android.content.Context;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Asynchronous request to the account API at AppConfig.apiBase + action. With a body it is a JSON
 * POST, without one a GET. The callback runs on the request's own thread, never on the UI thread.
 */
public class HttpRequest
{
    public interface HttpRequestCallback
    {
        /** Offered the body stream and the HTTP status first; true means it was consumed. */
        boolean onStream(InputStream in, int code);

        /** The body of a 200 reply. */
        boolean onSuccess(String body);

        /** No reply, or a status other than 200. */
        boolean onFailure(String error);
    }

    private final String action;
    private final String body;
    private final Map<String, String> headers;
    private final HttpRequestCallback callback;

    public HttpRequest(String action, String json, HttpRequestCallback callback)
    {
        this(action, json, null, callback);
    }

    public HttpRequest(String action, String body, TreeMap<String, String> headers, HttpRequestCallback callback)
    {
        this.action = action;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        // A network type of -1 is taken to mean there is no connection.
        return NetworkUtils.getNetworkType(context) != -1;
    }

    public void start()
    {
        new Thread("HttpRequest") {
            @Override
            public void run() {
                execute();
            }
        }.start();
    }

    private void execute()
    {
        HttpURLConnection con = null;
        String reply = null, failure = null;
        try {
            con = (HttpURLConnection) new URL(AppConfig.apiBase + action).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    con.setRequestProperty(header.getKey(), header.getValue());
            // Content-Type is set after the caller's headers, so it replaces any Content-Type
            // among them; setting doOutput makes HttpURLConnection send a POST.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Only 200 counts as success; other 2xx codes such as 204 are reported as failures, as
            // "HTTP 204".
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                failure = "HTTP " + code;
            else try (InputStream in = con.getInputStream()) {
                // Returning here skips both onSuccess and onFailure, though finally still
                // disconnects.
                if (callback.onStream(in, code))
                    return;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1)
                    buf.write(chunk, 0, n);
                reply = buf.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any exception, including one thrown by onStream, becomes a failure text made of the
            // exception's class name and message.
            failure = String.valueOf(e);
        } finally {
            if (con != null)
                con.disconnect();
        }
        if (failure != null)
            callback.onFailure(failure);
        else
            callback.onSuccess(reply);
    }
}
