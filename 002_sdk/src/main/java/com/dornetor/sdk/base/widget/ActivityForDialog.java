/*
 * Hosts the widget dialog in its own activity: it records a widget OPEN, shows a CircleDialog with
 * no title bar, and when the dialog is cancelled it records CLOSE and finishes.
 */
package com.dornetor.sdk.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.base.tracking.TrackingConsts;

public class ActivityForDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DornetorTracker.getInstance().recordWidget(TrackingConsts.WidgetAction.OPEN);
        Dialog dialog = new CircleDialog(this);

        // requestWindowFeature must run before the dialog sets its content view, which happens
        // inside show() through CircleDialog.onCreate.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DornetorTracker.getInstance().recordWidget(TrackingConsts.WidgetAction.CLOSE);
                finish();
            }
        });
    }
}
