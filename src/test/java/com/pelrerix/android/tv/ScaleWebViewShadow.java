package com.pelrerix.android.tv;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow that also keeps the initial scale it was given.
 */
@Implements(WebView.class)
public class ScaleWebViewShadow extends ShadowWebView {
    /**
     * Stays 0 when setInitialScale is never called.
     */
    int initialScale;

    /**
     * Only records the scale; Start reads it back through Shadow.extract.
     */
    @Implementation
    protected void setInitialScale(int scale) {
        initialScale = scale;
    }
}
