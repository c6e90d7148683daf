package com.dornetor.sdk.base.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dornetor.sdk.base.DornetorProxyActivity;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

/**
 * Turns GCM pushes whose pub_method is 1 or 2 into notifications and marks the widget badge.
 * IntentService handles one intent at a time on its own worker thread.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "DornetorSDK_GcmIntentService";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * These are shared statics. Each push overwrites them, and doIntent reads msgId, title and msg
     * from here rather than from its arguments.
     */
    public static String msg , msgId , deeplink , url ;

    private static final int DO_TASK1 = 0;
    private static final int DO_TASK2 = DO_TASK1 + 1;

    public static int type;
    public static String notificationType ,title;

    /**
     * This handler is created with the service instance on the main thread, so handleMessage runs
     * there and not on the IntentService worker.
     */
    private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message hanMsg) {
			super.handleMessage(hanMsg);
			switch (hanMsg.what) {
				case DO_TASK1:
					Log.d("Dornetor", "DO_TASK1");
					String pushType = hanMsg.getData().getString("type");
					// Push type "1" sets the system widget flag and "4" sets the personal one.
					// Every other type still shows the widget count and records receipt.
					if("1".equals(pushType)){
						SDKUtils.setNotificationStatus(getApplicationContext(), SDKUtils.WIDGET_SYSTEM , true);
					}else if ("4".equals(pushType)) {
						SDKUtils.setNotificationStatus(getApplicationContext(), SDKUtils.WIDGET_PERSON , true);
					}
					DornetorWidgetService.showWidgetNumber(getApplicationContext());
					SDKUtils.saveIsShowWidget(getApplicationContext(), true);
					DornetorTracker.getInstance().recordReceiveMessage(hanMsg.getData().getString("msgId"));
					break;
			}
		}
	};

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        LogUtils.d(TAG, this + "");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        LogUtils.d(TAG, "gcm - > " + messageType);
        LogUtils.d(TAG, "msg - > " + extras.toString());

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                //Send error: ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                //Deleted messages on server.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {                                                                // Post notification of received message.

                String msgType = extras.getString("pub_method");
                // A missing or empty pub_method counts as 0, which posts nothing.
                if(msgType == null || msgType.isEmpty()){
                    msgType = "0";
                }
                LogUtils.e(TAG, msgType);
                // This local shadows the static field type, which is never set. A non-numeric
                // pub_method throws here.
                int type = Integer.parseInt(msgType);

                if (type == 1 || type == 2) {
                    // default = 請點擊查看詳細內容.

                    msg = "請點擊查看詳細內容";
                    notificationType = extras.getString("pg_type");
                    title = extras.getString("pg_msg_title");
                    msgId = extras.getString("pg_msg_id");
                    url = extras.getString("pg_url");
                    deeplink = extras.getString("pg_deeplinkURL");
                    // The fixed text is used only when pg_message is absent.
                    msg = extras.getString("pg_message", msg);

                    sendNotification(url, deeplink, msg, msgId, notificationType);
                    Log.i(TAG, "Received: " + extras.toString());

					// 開一個Thread 去做 Task
					final String pushMsgId = msgId, pushType = notificationType;
					new Thread(new Runnable() {

						@Override
						public void run() {

						    Message hanMsg = new Message();
							hanMsg.what = DO_TASK1;
							Bundle bundle = new Bundle();
							// msg is read from the static field when the thread runs, not copied
							// here.
							bundle.putString("msg", msg);
							bundle.putString("msgId", pushMsgId);
							bundle.putString("type", pushType);
							hanMsg.setData(bundle);
							messageHandler.sendMessage(hanMsg);
						}
					}).start();

                }
            }
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String url, String deeplink, String msg, String messageId, String type) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DornetorProxyActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("deeplink", deeplink);
        bundle.putString("messageId", messageId);
        bundle.putString("type", type);
        intent.putExtras(bundle);

        doIntent(intent);
    }

    private void doIntent(Intent intent) {

    	// The notification id and the PendingIntent request code both come from the message id. A
    	// repeated id replaces the earlier notification, and FLAG_UPDATE_CURRENT updates its
    	// extras. A null msgId hashes the text "null".
    	int notificationId = String.valueOf(msgId).hashCode();
    	
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
               intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The icon is looked up by name in the host app's resources. This gives 0 if there is
        // none.
        int resId = getResources().getIdentifier("dornetor_icon", "drawable", getPackageName());
        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(this)
                        .setSmallIcon(resId)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg));

        Notification notification = mBuilder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The content intent is set after the earlier getNotification call, so only the build
        // passed to notify carries it.
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
