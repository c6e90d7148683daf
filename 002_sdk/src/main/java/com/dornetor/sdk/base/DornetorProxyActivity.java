/*
 * Invisible trampoline opened from a message. It reads the url, deeplink, messageId and type
 * extras and records a click for messageId. It hides the widget and its number, and turns off the
 * WIDGET_SYSTEM status for type "1" or WIDGET_PERSON for type "4". It then opens a VIEW intent, if
 * one was built, and finishes without setting any content.
 */
package com.dornetor.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

public class DornetorProxyActivity extends Activity {
    private static final String TAG = DornetorProxyActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the extras bundle and the type extra must be present, since both are
        // dereferenced without a check.
        Bundle bundle = this.getIntent().getExtras();
        String url = bundle.getString("url");
        String deeplink = bundle.getString("deeplink");

        String messageId = bundle.getString("messageId");
        String type = bundle.getString("type");
        Log.d(TAG, "open:" + url);
        Log.d(TAG, "messageId:" + messageId);
        Log.d(TAG, "type:" + type);
        DornetorTracker.getInstance().recordClickMessage(messageId);


        // The widget is marked hidden and its number cleared for every type, before any forwarding
        // happens.
        SDKUtils.saveIsShowWidget(this.getApplicationContext(), false);
        DornetorWidgetService.hideWidgetNumber(this.getApplicationContext());
        if(type.equals("1")){
            SDKUtils.setNotificationStatus(this.getApplicationContext(),SDKUtils.WIDGET_SYSTEM,false);
        }else if(type.equals("4")){
            SDKUtils.setNotificationStatus(this.getApplicationContext(),SDKUtils.WIDGET_PERSON,false);
        }
        Intent intent = null;

        // A missing or empty url leaves intent null. With no usable deeplink either, nothing
        // starts and the activity just finishes.
        if(url != null && url.length()!=0){
            intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
        }

        // A deeplink takes precedence over the url
        if(deeplink != null && deeplink.length()!=0){
            Uri content_url = Uri.parse(deeplink);
            intent = new Intent(Intent.ACTION_VIEW, content_url);
        }

        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
