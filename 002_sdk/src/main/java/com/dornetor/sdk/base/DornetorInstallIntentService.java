/*
 * Handles the Play Store install-referrer broadcast, delivered here as an intent. Any other action
 * returns at once. When a referrer extra is present and no referrer is stored yet, it saves the
 * referrer, runs the SDK's first-install task and sends an install tracking event.
 */
package com.dornetor.sdk.base;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.base.tracking.TrackingConsts;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

/**
 * Get Google install referer
 */
public class DornetorInstallIntentService extends IntentService {
    private static final String TAG = DornetorSDK.TAG_PREFIX + DornetorInstallIntentService.class.getSimpleName();

    private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String CAMPAIGN_KEY = "referrer";

    public DornetorInstallIntentService() {
        super("DornetorInstallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        Log.d(TAG, "onRecieve");
        if(!INSTALL_ACTION.equals(intent.getAction())){
            Log.i(TAG, "no action");
            return;
        }
        String campaign = intent.getStringExtra(CAMPAIGN_KEY);
        if(campaign == null){
            Log.i(TAG, "Return: " + campaign);
        }else{
            Log.i(TAG, "Referrer: " + campaign);
            // Only the first referrer received is recorded as an install
            String oldReferrer = SDKUtils.getReferer(ctx);
            // A null or an empty stored value both count as not recorded. Saving before counting
            // means a repeated delivery finds the value and skips both the install count and the
            // event.
            if(oldReferrer == null || oldReferrer.isEmpty()) {
                SDKUtils.saveReferer(ctx, campaign);
                DornetorSDK.getInstance().FirstInstall(ctx);
                DornetorTracker.getInstance().send(TrackingConsts.INSTALL);
            }
        }
    }
}
