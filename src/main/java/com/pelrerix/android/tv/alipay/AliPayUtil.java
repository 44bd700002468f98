package com.pelrerix.android.tv.alipay;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The page's __payment bridge. It keeps the WebView and the activity it was registered from.
 */
public class AliPayUtil {
    private final WebView mWebView;
    private final Activity mActivity;

    /**
     * Both references live as long as this bridge, so the activity does too.
     */
    public AliPayUtil(WebView webView, Activity activity) {
        mWebView = webView;
        mActivity = activity;
    }
}
