package com.obvifen.pushservice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * The game's local notifications: the binder schedules a notification that pops after a delay
 * on the main looper, unless the named process is then in the foreground.
 */
public abstract class QdPushService extends Service {
    private static final String TAG = QdPushService.class.getSimpleName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PushBinder mBinder = new PushBinder();
    /**
     * Set through the binder and read only when a notification fires. Null means the foreground
     * check never holds.
     */
    private String mForgroundProcName;

    public class PushBinder extends Binder {
        public void scheduleNotification(int id, int delayMinutes, String title, String content) {
            QdPushService.this.scheduleNotification(id, delayMinutes, title, content);
        }

        public void setForgroundProcName(String procName) {
            mForgroundProcName = procName;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Called on the main looper once the delay has passed and the named process is not in the
     * foreground.
     */
    protected abstract void popNotificationNow(int id, String title, String content);

    private void scheduleNotification(final int id, int delayMinutes, final String title,
            final String content) {
        // The delay is in minutes and is widened to long before multiplying: 5 gives 300000 ms. A
        // delay of 0 runs on the looper's next pass.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the notification fires, using the name set at that moment rather
                // than the one set at scheduling.
                if (isForground(mForgroundProcName)) {
                    Log.d(TAG, "notification " + id + " not shown, " + mForgroundProcName + " is in the foreground");
                    return;
                }
                popNotificationNow(id, title, content);
            }
        }, delayMinutes * 60L * 1000L);
    }

    private boolean isForground(String procName) {
        if (procName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list the process counts as not in the foreground, so the notification
        // pops.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only IMPORTANCE_FOREGROUND holds the notification back. A visible or background
            // process still gets it.
            if (procName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
