/*
 * Runs on the IntentService worker thread, one intent at a time. It builds a form body from the
 * intent's extras, POSTs it to Config.SERVER_VIDEO_URL and logs the response code. A failed send
 * is only logged, so that record is lost rather than retried.
 */
package com.pelrerix.android.tv;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one play record (userId, bookId, beginTime, totalPlay) to the story site's play log.
 */
public class HttpService extends IntentService {
    private static final String TAG = "HttpService";

    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing long extras become 0 and missing strings an empty value, so a bare intent still
        // sends userId=&bookId=&beginTime=0&totalPlay=0.
        String body = "userId=" + encode(intent.getStringExtra("userId"))
                + "&bookId=" + encode(intent.getStringExtra("bookId"))
                + "&beginTime=" + intent.getLongExtra("beginTime", 0)
                + "&totalPlay=" + intent.getLongExtra("totalPlay", 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Config.SERVER_VIDEO_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the answer.
            out.close();
            Log.d(TAG, "play log sent, response " + connection.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "play log not sent", e);
        } finally {
            if (connection != null) {
                // Runs after success or failure, releasing the connection either way.
                connection.disconnect();
            }
        }
    }

    /**
     * Null maps to an empty string; the catch is there only because encode declares a checked
     * exception.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
