/*
 * Loads the SDK, then hands the received intent, unchanged but retargeted, to the app's
 * GcmIntentService, and sets the broadcast result to RESULT_OK.
 */
package com.dornetor.sdk.base.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dornetor.sdk.base.dex.DornetorSDK;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DornetorSDK.init(context);
        ComponentName comp = new ComponentName(context.getPackageName(), "com.dornetor.sdk.base.gcm.GcmIntentService");
        context.startService((intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
