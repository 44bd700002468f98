/*
 * Stand-in for Umeng's AnalyticsConfig: there is nothing to encrypt, since the stand-in sends
 * nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }
}
