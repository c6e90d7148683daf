// Stand-in for the Cocos2d-x engine's Java part: BatteryReceiver, registered by the game for
// ACTION_BATTERY_CHANGED. It keeps the battery level from the broadcast's level and scale.
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    // Percent, -1 until a broadcast with a level and scale arrives.
    private static volatile int sBatteryLevel = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            sBatteryLevel = level * 100 / scale;
        }
    }
}
