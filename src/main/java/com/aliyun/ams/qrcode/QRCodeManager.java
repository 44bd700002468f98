/*
 * Runs the two HTTPS steps of QR login. getQRCode fetches a code whose reply carries url, t and
 * at; the caller then passes t and at to getQRToken, which returns a status code and, on success,
 * a token. Both go through getHttpResult, which reinstalls a process-wide default SSL socket
 * factory and hostname verifier before each request. On an I/O failure it writes the network-issue
 * status under "code" in the Bundle being built. Results always come back as a Bundle, which is
 * empty or partly filled when a step fails.
 */
package com.aliyun.ams.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.yunos.account.login.QRCodeLoginStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeManager {

    private static final String TAG = "ACCOUNT";
    /**
     * Static, so the factory is built once, with the context of the first instance that makes a
     * request, and is then shared by all instances.
     */
    private static SSLSocketFactory mSslFactory = null;
    // System hostname verifier, captured before it is replaced below
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();
    private Context mContext = null;

    public QRCodeManager(Context context) {
        mContext = context;
    }

    /**
     * Keys are added in order, so a JSON error leaves the earlier ones in place. For example, a
     * reply without "t" returns success, message and url but no t or at. A failed request returns
     * only the network-issue "code", or an empty Bundle for a malformed URL.
     */
    public Bundle getQRCode() {
        //最终的返回数据
        Bundle data = new Bundle();

        String url = Config.TAOBAO_QR_CODE;
        String encode = null;
        try {
            // If encoding fails, the dsp parameter is left out of the URL entirely.
            encode = URLEncoder.encode(Config.TV_TIPS, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if( encode != null ) {
            url += "&dsp=" + encode;
        }

        // http request
        String jsonString = getHttpResult(data, url);
        // 判断一下获取结果是否有问题
        if (jsonString == null) {
            Log.d(TAG, " getQRCode" + " jsonString is null");
        } else { // 存在,则解析数据
            // parse result
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                data.putBoolean("success", jsonObject.getBoolean("success"));
                data.putString("message", jsonObject.getString("message"));
                data.putString("url", jsonObject.getString("url"));
                data.putLong("t", jsonObject.getLong("t"));
                data.putString("at", jsonObject.getString("at"));
            } catch (JSONException e) {
                Log.e(TAG, " Parse JsonString error" + e);
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Although the factory is cached, both setDefault calls run on every request and affect every
     * HttpsURLConnection in the process. Exceptions are only printed, and the request then
     * proceeds with whatever defaults are already installed.
     */
    private void initHttpsCertification() {
        try {
            // Create a new SSLContext
            if (mSslFactory == null) {
                SSLContext mSslContext = SSLContext.getInstance("TLS");
                mSslContext.init(null, new TrustManager[] {
                    new TrustX509Manager(mContext)
                }, new SecureRandom());
                mSslFactory = mSslContext.getSocketFactory();
            }

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            HttpsURLConnection.setDefaultSSLSocketFactory(mSslFactory);

            // Delegates to the verifier captured at class load, not to the current default, so
            // installing a new wrapper on each call never chains wrappers.
            HostnameVerifier hv = new HostnameVerifier() {

                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    return DEFAULT_HOSTNAME_VERIFIER.verify(urlHostName, session);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 淘宝 通过t,at去后台获取token,code
     */
    public Bundle getQRToken(long t, String at) {
        //最终的返回数据
        Bundle data = new Bundle();

        // A negative t or a null at returns an empty Bundle without any request; t == 0 is
        // accepted.
        if (t < 0 || at == null) {
            Log.d(TAG, "getQRToken" + " but t or at is null");
            return data;
        }
        // For t=123 and at="x" the URL is the token prefix plus "123&at=x"; at is appended as
        // given.
        String url = Config.TAOBAO_QR_TOKEN + t + "&at=" + at;
        Log.d(TAG, "getQRToken url = " + url);
        // http request
        String jsonString = getHttpResult(data, url.trim());

        // 判断一下获取结果是否有问题
        if (jsonString == null) {
            PublicLib.logE(" getQRToken jsonString is null");
        } else { // 存在,则解析数据
            // parse result
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // getString throws if "code" is missing, which leaves the Bundle without a code.
                String getCode = jsonObject.getString("code");
                data.putString("code", getCode);
                // 扫描成功，返回token信息
                if (getCode != null && getCode.equals(QRCodeLoginStatus.LOGIN_SUCCESS.getCode())) {
                    // If a success reply lacks "token", the exception leaves "code" in the Bundle
                    // without a token.
                    String token = jsonObject.getString("token");
                    data.putString("token", token);
                } 
                Log.d(TAG, " getQRToken result code : " + getCode);
            } catch (JSONException e) {
                PublicLib.logE(" Parse JsonString error" + e);
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns the UTF-8 response body, or null on failure. An IOException also stores the
     * network-issue status under "code" in data, while a malformed URL is only logged.
     */
    private String getHttpResult(Bundle data, String url) {
        initHttpsCertification();
        InputStream inputStream = null;
        String jsonString = null;
        try {
            URL myURL = new URL(url);
            HttpsURLConnection myConnection = (HttpsURLConnection)myURL.openConnection();
            myConnection.setConnectTimeout(Config.REQUEST_TIMEOUT);
            myConnection.setReadTimeout(Config.REQUEST_TIMEOUT);
            // HttpURLConnection throws an IOException here for error HTTP statuses, so those are
            // also reported as the network-issue code.
            inputStream = myConnection.getInputStream();
            jsonString = PublicLib.streamToString(inputStream, "utf-8");
        } catch (MalformedURLException e) {
            PublicLib.logE(" remote url is wrong ==" + url);
        } catch (IOException e) {
            data.putString("code", QRCodeLoginStatus.LOGIN_NETWORK_ISSUE.getCode());
            PublicLib.logE(" https access problem. " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonString;
    }
}
