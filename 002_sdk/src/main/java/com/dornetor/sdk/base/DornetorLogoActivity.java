/*
 * Splash screen that fixes its orientation from GameConsts and inflates a layout looked up by name
 * at runtime. After DELAY ms a single handler message closes it with a fade.
 */
package com.dornetor.sdk.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dornetor.sdk.base.consts.GameConsts;

public class DornetorLogoActivity extends Activity {

    private static final int DELAY = 3000; // 3s
    private static final int MSG_NEXT = 1;

    private final Handler mHandler = new MyHandler();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate and setContentView run.
        if (GameConsts.IS_SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when no layout named dornetor_logo exists in the app's package,
        // so that resource must ship with the host app.
        setContentView(getResources().getIdentifier("dornetor_logo", "layout", getPackageName()));

        // The no-argument Handler bound to the field was created during construction on the main
        // thread, so handleMessage runs there once, 3000 ms later.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEXT), DELAY);
    }


    /**
     * Closes the logo screen with a fade once the delay has passed
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_NEXT:
                    // The fade animations come from the framework's "android" package, not the
                    // app's. The transition is set just before finish so it applies to this exit.
                    overridePendingTransition(getResources().getIdentifier(
                            "fade_in", "anim", "android"), getResources()
                            .getIdentifier("fade_out", "anim", "android"));
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
