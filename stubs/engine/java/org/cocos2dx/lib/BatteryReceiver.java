// Stand-in for the Cocos2d-x engine's Java part: BatteryReceiver, registered by the game for
// ACTION_BATTERY_CHANGED. With no game behind it, it does nothing with the broadcast.
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
