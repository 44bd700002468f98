/*
 * Stand-in for Google Analytics' Tracker: keeps every hit it is sent, with the page and screen
 * name set at that time, so that a run can see them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setPage(String page) {
        mFields.put("&dp", page);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    /**
     * Only stores the hit; Google Analytics' Tracker dispatches it to the service.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.put("&tid", mTrackingId);
        hit.putAll(params);
        mHits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
