// Stand-in for the Facebook Android SDK's UiLifecycleHelper: on create it makes a new active
// Session when there is none or the active one is closed; the other lifecycle calls have nothing
// to do, since the stand-in Session answers on its own.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;

    /**
     * The callback is ignored here; the SDK registers it with the active session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            Session.setActiveSession(new Session(activity));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
