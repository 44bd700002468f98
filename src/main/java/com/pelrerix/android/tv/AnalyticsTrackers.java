/*
 * Process-wide holder of analytics trackers. initialize must run before getInstance, which
 * otherwise throws, and get builds one tracker per target on first use and caches it in the map.
 * All three entry points synchronize, so concurrent first calls share one instance and one tracker
 * per target.
 */
package com.pelrerix.android.tv;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's analytics trackers, one per target, each made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    /**
     * Every target, now only APP, builds its tracker from this one ID.
     */
    private static final String APP_TRACKING_ID = "UA-XXXXXXXX-X";

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        // Keeping the application context means the singleton never holds an activity alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        // Later calls are ignored, so a context passed on a second call has no effect.
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(APP_TRACKING_ID);
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
