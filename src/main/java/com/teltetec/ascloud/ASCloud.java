/*
 * Sends a CloudMsg to its URL as a JSON POST and turns the JSON reply into a CloudMsg, either
 * through a callback or by blocking until the reply comes. Both forms run post on a fresh thread,
 * and the blocking form hands a SyncCloudCallback to the asynchronous one and waits on it. post
 * turns every failure into a CloudException: a non-2xx status keeps that status as its code, and
 * anything else becomes -1.
 */
package com.teltetec.ascloud;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ASCloud {
    // 当前用户
    public static UserInfo userInfo = new UserInfo();

    /**
     * Posts msg as JSON to msg.getUrl() on its own thread; the callback runs on that thread with the
     * reply, or with the HTTP status (-1 for an I/O or JSON failure).
     */
    public static void request(final CloudMsg msg, final CloudCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudMsg reply;
                try {
                    reply = post(msg);
                } catch (CloudException e) {
                    callback.error(e);
                    // Returning here keeps success from also running after error.
                    return;
                }
                callback.success(reply);
            }
        }).start();
    }

    public static CloudMsg request(CloudMsg msg) throws CloudException {
        SyncCloudCallback callback = new SyncCloudCallback();
        request(msg, callback);
        try {
            // An interrupt during the wait becomes a CloudException with code -1, the same code
            // post uses for I/O failures.
            return callback.takeMsg();
        } catch (InterruptedException e) {
            throw new CloudException(-1, e.toString());
        }
    }

    private static CloudMsg post(CloudMsg msg) throws CloudException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(msg.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // A non-2xx status, for example 404, is thrown with that status as its code, and the
            // catch below rethrows it unchanged instead of wrapping it as -1.
            if (code < 200 || code >= 300) throw new CloudException(code, conn.getResponseMessage());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
            // A body that is not a JSON object fails here and ends up as code -1.
            return new CloudMsg(new JSONObject(body.toString("UTF-8")));
        } catch (CloudException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudException(-1, e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
