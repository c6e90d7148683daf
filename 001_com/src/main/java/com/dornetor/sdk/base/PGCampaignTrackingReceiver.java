/*
 * Handles an incoming broadcast by making sure the dex-backed SDK is loaded, then passing the same
 * intent, with its action and extras, to a service in this app whose class is named by a string.
 */
package com.dornetor.sdk.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetor.sdk.base.dex.DornetorSDK;

/**
 * Initializes the SDK, then forwards the install referral broadcast to DornetorInstallIntentService.
 */

public class PGCampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = PGCampaignTrackingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        DornetorSDK.init(context);

        ComponentName comp = new ComponentName(context.getPackageName(), "com.dornetor.sdk.base.DornetorInstallIntentService");
        // The received intent itself is retargeted rather than copied. setComponent returns that
        // same intent, so the service gets the original extras unchanged.
        context.startService((intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

    }
}
