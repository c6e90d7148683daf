/*
 * Hosts the game. The native library loads together with the class. onCreate registers the
 * platform SDK with PlatformHelper, starts and binds the push service, and listens for battery
 * changes. Lifecycle callbacks pass resume, pause and activity results to PlatformHelper, and the
 * SDK's PG tools are released on stop. onDestroy undoes the registrations made in onCreate. A
 * static instance field gives static code access to the application context.
 */
package com.obvifen.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dornetor.sdk.base.dex.DornetorSDK;
import com.obvifen.platform.PlatformSdk;

import org.cocos2dx.lib.BatteryReceiver;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.NotificationHelper;
import org.cocos2dx.lib.PlatformHelper;

public class ShushanMainActivity extends Cocos2dxActivity{
    private static ShushanMainActivity instance = null;
    private static ServiceConnection mPushServiceConnection = null;
    private BatteryReceiver mBatteryReceiver;
    static{
		// Loaded in the static initializer, so the native library is in place before any instance
		// method runs.
		System.loadLibrary("game");
	}
    private static String TAG = ShushanMainActivity.class.getName();
	 
    public static Context getContext() {
        // Throws NullPointerException if called before the first onCreate, because instance is set
        // there.
        return instance.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        PlatformHelper.init(new PlatformSdk(this));
        Intent startPushIntent = new Intent(this, PushService.class);
        // Passes this class's package name to the service under the Name extra.
        startPushIntent.putExtra("Name", ShushanMainActivity.class.getPackage().getName());
        // The service is started as well as bound below, so its life is not tied only to this
        // binding.
        this.startService(startPushIntent);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mBatteryReceiver = new BatteryReceiver();
        // Unregistered in onDestroy.
        registerReceiver(mBatteryReceiver, intentFilter);
        mPushServiceConnection = new ServiceConnection() {
           @Override
           public void onServiceDisconnected(ComponentName name) {
               NotificationHelper.setNotificationService(name, null);
           }
           @Override
           public void onServiceConnected(ComponentName name, IBinder service) {
               NotificationHelper.setNotificationService(name, service);
               // Set only after the connection is made, together with the binder.
               NotificationHelper.setForgroundProcName("com.obvifen.lanlingwang.alpha");
           }
       };
       // Binds with the same intent that started the service; BIND_AUTO_CREATE creates the service
       // if the start has not done so yet.
       bindService(startPushIntent, mPushServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlatformHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DornetorSDK.releasePGTools(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
 	    super.onDestroy();
        NotificationHelper.unbindService();
        unregisterReceiver(mBatteryReceiver);
        // The field is static, so it is cleared after unbinding so that a later instance does not
        // unbind a stale connection.
        if(mPushServiceConnection != null){
        	unbindService(mPushServiceConnection);
        	mPushServiceConnection = null;
        }
    }
}
