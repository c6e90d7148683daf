/*
 * Shows a push message as a system notification that cancels itself when tapped and uses the
 * default sound, vibration and lights. Tapping it reopens the main game activity. It overrides
 * QdPushService's popNotificationNow, which receives an id, a title and the text.
 */
package com.obvifen.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.dornetor.publlw.R;
import com.obvifen.pushservice.QdPushService;

public class PushService extends QdPushService {
    @Override
    protected void popNotificationNow(int id, String msgTitle, String msgContent) {
        Notification notification = new Notification();

        notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击后自动消失
        notification.flags |= Notification.FLAG_SHOW_LIGHTS; // 呼吸灯，在手机合盖的情况下，会不停闪烁相应的颜色
        notification.defaults = Notification.DEFAULT_ALL; // 使用所有默认值，比如声音，震动。

        // 通知图标， 在 R.drawable 中的一个 id
        notification.icon = R.drawable.icon;
        notification.when = System.currentTimeMillis(); // 通知产生的时间，会在通知信息里显示

        PendingIntent pendingIntent;
        Intent appIntent = new Intent(this, ShushanMainActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, every notification shares one PendingIntent for this
        // intent; only the id tells the notifications apart.
        pendingIntent = PendingIntent.getActivity(this, 0, appIntent, 0);

        // 填充通知对象
        notification.setLatestEventInfo(

                this, // 上下文

                msgTitle, // 通知信息里的标题

                msgContent, // 通知信息里的内容

                pendingIntent // 点中通知后要产生的动作

        );

        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        getNotificationManager().notify(id, notification); // 通知一下才会生效哦～
    }
}
