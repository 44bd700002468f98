package com.pelrerix.android.tv.alipay;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The page's __info bridge. It keeps the WebView and the activity it was registered from.
 */
public class AliAccount {
    private final WebView mWebView;
    private final Activity mActivity;

    /**
     * Both references live as long as this bridge, so the activity does too.
     */
    public AliAccount(WebView webView, Activity activity) {
        mWebView = webView;
        mActivity = activity;
    }
}
