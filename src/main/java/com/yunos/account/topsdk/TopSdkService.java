/*
 * Calls the taobao.user.buyer.get method of the REST gateway to read a session user's nick.
 * getUserNick gathers the call's parameters in a sorted map, has sign hash them with the app
 * secret, posts them URL-encoded over HTTP and picks the nick out of the JSON answer. Any network,
 * JSON or digest failure is logged and turns into a null result, the same as an answer without a
 * user.
 */
package com.yunos.account.topsdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import com.aliyun.ams.qrcode.PublicLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the TOP REST gateway for facts of a session's user.
 */
public class TopSdkService {
    private static final String TAG = "TopSdkService";
    private static final String SERVER_URL = "http://gw.api.taobao.com/router/rest";

    private final String mAppKey;
    private final String mAppSecret;

    public TopSdkService(String appKey, String appSecret, String uc) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    /**
     * Returns the session's user nick, or null for an error answer or a failed request.
     */
    public String getUserNick(String sessionKey) {
        // A TreeMap keeps names in ascending order, which the signature depends on and which the
        // body follows too.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("method", "taobao.user.buyer.get");
        params.put("fields", "nick");
        params.put("session", sessionKey);
        params.put("app_key", mAppKey);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is formatted as yyyy-MM-dd HH:mm:ss in GMT+8, whatever the device's own
        // zone is.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        params.put("timestamp", format.format(new Date()));
        params.put("format", "json");
        params.put("v", "2.0");
        params.put("sign_method", "md5");
        HttpURLConnection connection = null;
        try {
            // The signature is computed before sign itself is put in the map, so it covers every
            // other parameter but not itself.
            params.put("sign", sign(params));
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Names are sent as they are and only values are encoded; a null value, such as a
                // null sessionKey, is sent empty.
                body.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws IOException for an HTTP error status, which lands in the catch
            // below.
            InputStream in = connection.getInputStream();
            String answer = PublicLib.streamToString(in, "utf-8");
            in.close();
            JSONObject user = new JSONObject(answer).optJSONObject("user_buyer_get_response");
            // Either missing level, the response object or its user, ends the call with null after
            // logging the raw answer.
            if (user == null || user.optJSONObject("user") == null) {
                Log.d(TAG, "getUserNick error answer: " + answer);
                return null;
            }
            // optString with a null fallback returns null when the user object has no nick.
            return user.getJSONObject("user").optString("nick", null);
        } catch (IOException e) {
            Log.e(TAG, "getUserNick request failed", e);
        } catch (JSONException e) {
            Log.e(TAG, "getUserNick answer unreadable", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getUserNick cannot sign", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The upper-case hex MD5 of the secret, each parameter's name and value in name order, and
     * the secret again.
     */
    private String sign(Map<String, String> sortedParams) throws NoSuchAlgorithmException, IOException {
        // A null secret counts as empty at both ends of the signed text.
        StringBuilder text = new StringBuilder(mAppSecret == null ? "" : mAppSecret);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            // Parameters whose value is null add nothing, not even their name; for example secret
            // s with a=1 and b=2 gives the text sa1b2s before hashing.
            if (entry.getValue() != null) {
                text.append(entry.getKey()).append(entry.getValue());
            }
        }
        text.append(mAppSecret == null ? "" : mAppSecret);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as FF and each
            // byte gives exactly two upper-case hex digits, 32 in all.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
