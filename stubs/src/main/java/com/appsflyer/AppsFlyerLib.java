// Stand-in for the AppsFlyer Android SDK's AppsFlyerLib: sends nothing; it keeps the key, the
// currency and the tracked events with their values that it is given, in order, in memory.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {
    private static final List<String> calls = new ArrayList<String>();

    public static void setAppsFlyerKey(String key) {
        record("setAppsFlyerKey(" + key + ")");
    }

    public static void sendTracking(Context context) {
        record("sendTracking()");
    }

    public static void setCurrencyCode(String currencyCode) {
        record("setCurrencyCode(" + currencyCode + ")");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        record("sendTrackingWithEvent(" + eventName + ", " + eventValue + ")");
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
