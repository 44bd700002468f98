/*
 * Stand-in for Umeng's MobclickAgent: keeps each resume and pause it is told of ("resume:" or
 * "pause:" and the context's class name), so that a run can see them, and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    private static final List<String> sEvents = new ArrayList<String>();

    public static synchronized void onResume(Context context) {
        sEvents.add("resume:" + context.getClass().getSimpleName());
    }

    public static synchronized void onPause(Context context) {
        sEvents.add("pause:" + context.getClass().getSimpleName());
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(sEvents);
    }
}
