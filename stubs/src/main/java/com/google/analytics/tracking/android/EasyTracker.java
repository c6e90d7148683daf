// Stand-in for Google Analytics v3's EasyTracker: sends nothing; it keeps the activity starts and
// stops it is given, in order, in memory.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
    private static final List<String> calls = new ArrayList<String>();
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        record("activityStart(" + activity.getClass().getSimpleName() + ")");
    }

    public void activityStop(Activity activity) {
        record("activityStop(" + activity.getClass().getSimpleName() + ")");
    }

    /** Every call received so far, in order, as "method(arguments)". */
    public static synchronized List<String> trackedEvents() {
        return new ArrayList<String>(calls);
    }

    /** Forgets every call received so far. */
    public static synchronized void reset() {
        calls.clear();
    }

    private static synchronized void record(String call) {
        calls.add(call);
    }
}
