// Stand-in for the Chartboost Android SDK's Chartboost: no ads are shown; it keeps the app id and
// signature it is started with and the activity lifecycle calls it is given, in order, in memory.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
    private static final List<String> calls = new ArrayList<String>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        record("startWithAppId(" + appId + ", " + appSignature + ")");
    }

    public static void onCreate(Activity activity) {
        record("onCreate(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onStart(Activity activity) {
        record("onStart(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onResume(Activity activity) {
        record("onResume(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onPause(Activity activity) {
        record("onPause(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onStop(Activity activity) {
        record("onStop(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onDestroy(Activity activity) {
        record("onDestroy(" + activity.getClass().getSimpleName() + ")");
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
