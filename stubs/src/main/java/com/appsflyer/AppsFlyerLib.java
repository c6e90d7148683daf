// Stand-in for the AppsFlyer Android SDK's AppsFlyerLib: sends and keeps nothing; each call does
// nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    public static void setCurrencyCode(String currencyCode) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
