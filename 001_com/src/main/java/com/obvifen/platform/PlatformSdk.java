package com.obvifen.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dornetor.sdk.base.dex.DornetorSDK;

/**
 * The game's glue to the Dornetor SDK; PlatformHelper hands it the activity's lifecycle.
 */
public class PlatformSdk {
    private static final String TAG = PlatformSdk.class.getSimpleName();
    private final Activity mActivity;

    public PlatformSdk(Activity activity) {
        mActivity = activity;
        // The SDK is initialised as soon as the activity creates this object.
        DornetorSDK.init(activity);
    }

    /**
     * Starts the PG toolbar on every resume, since the activity releases it on every stop, and
     * shows it again after onPause hid it (a toolbar that the user hid stays hidden).
     */
    public void onResume() {
        DornetorSDK.initPGTools(mActivity);
        DornetorSDK.showPGTools(mActivity);
    }

    public void onPause() {
        DornetorSDK.hidePGTools(mActivity);
    }

    /**
     * Logs the login or purchase result's extras for the game; a failed purchase has no data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // The intent or its extras may be null. Either way only the first line is logged.
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(TAG, key + "=" + extras.get(key));
        }
    }
}
