// Stand-in for the Flurry Android SDK's FlurryAgent: sends nothing; it keeps the key it is
// initialised with, the sessions and the logged events with their parameters, in order, in memory.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
    private static final List<String> calls = new ArrayList<String>();

    public static void init(Context context, String apiKey) {
        record("init(" + apiKey + ")");
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession(" + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        record("onEndSession()");
    }

    public static void logEvent(String eventId) {
        record("logEvent(" + eventId + ")");
    }

    /** The parameters are kept as "{key=value, ...}" sorted by key. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("logEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ")");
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
