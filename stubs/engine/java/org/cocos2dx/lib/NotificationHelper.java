// Stand-in for the Cocos2d-x engine's Java part: NotificationHelper, through which the game
// schedules its local notifications on QdPushService's binder.
package org.cocos2dx.lib;

import android.content.ComponentName;
import android.os.IBinder;

import com.obvifen.pushservice.QdPushService;

public class NotificationHelper {
    private static QdPushService.PushBinder sBinder;

    /** The bound service's binder, or null when it disconnected. */
    public static void setNotificationService(ComponentName name, IBinder service) {
        sBinder = (QdPushService.PushBinder) service;
    }

    public static void setForgroundProcName(String procName) {
        if (sBinder != null) {
            sBinder.setForgroundProcName(procName);
        }
    }

    /** Drops the binder; the activity unbinds the connection itself. */
    public static void unbindService() {
        sBinder = null;
    }

    public static void scheduleNotification(int id, int delayMinutes, String title, String content) {
        if (sBinder != null) {
            sBinder.scheduleNotification(id, delayMinutes, title, content);
        }
    }
}
