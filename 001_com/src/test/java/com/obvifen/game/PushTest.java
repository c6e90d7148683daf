package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dornetor.sdk.base.DornetorProxyActivity;
import com.dornetor.sdk.base.gcm.GcmIntentService;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.stub.PlatformServer;

import org.cocos2dx.lib.NotificationHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * GCM pushes through the receiver and GcmIntentService, clicks through DornetorProxyActivity, and
 * game-scheduled notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends GameTestBase {
    private Application app;
    private NotificationManager notifications;
    private ServiceController<GcmIntentService> gcm;
    /**
     * Each start command gets a new id, as repeated service starts would.
     */
    private int startId;

    @Before
    public void startToolbar() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts the toolbar so that its badge can be checked.
        ToolbarTest.startToolbar();
    }

    private Intent push(String method, String type, String id) {
        // The message id feeds every field; its hashCode is the notification id.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("pub_method", method).putExtra("pg_type", type).putExtra("pg_msg_id", id)
                .putExtra("pg_msg_title", "Title " + id).putExtra("pg_message", "Text " + id)
                .putExtra("pg_url", "http://news.example/" + id).putExtra("pg_deeplinkURL", "shushan://msg/" + id);
    }

    /** Broadcasts as GCM does; the service start the receiver asks for runs on one GcmIntentService. */
    private void receive(Intent push) {
        // The receiver only asks for the service start; it is taken from the started services and
        // run here.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextStartedService(GcmIntentService.class);
        // The service is created once and reused for later pushes, as one running service would
        // be.
        gcm = gcm == null ? Robolectric.buildService(GcmIntentService.class, start).create() : gcm.withIntent(start);
        gcm.startCommand(0, ++startId);
    }

    /** Message ids of the push events reported to the notify service. */
    private List<String> reported(String event) {
        List<String> ids = new ArrayList<String>();
        for (PlatformServer.PartnerCall call : server.partnerCalls()) {
            // Only updateCustomEvent calls with the given event_name count.
            if (call.path.endsWith("/updateCustomEvent") && event.equals(call.fields.get("event_name"))) {
                ids.add(call.fields.get("message_id"));
            }
        }
        return ids;
    }

    @Test
    public void pushStartsTheSdkNotifiesAndReports() throws Exception {
        // A push may come while no game runs: the receiver has to start the SDK.
        clearSdkFlags();
        // pub_method "1" with pg_type "1" is posted and sets the SYSTEM flag.
        receive(push("1", "1", "m1"));
        waitUntil("the receipt", () -> reported("receiver").contains("m1"));
        Notification shown = shadowOf(notifications).getNotification("m1".hashCode());
        assertEquals("Title m1", shadowOf(shown).getContentTitle());
        assertEquals("Text m1", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DornetorProxyActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(SDKUtils.getNotificationStatus(app, "SYSTEM"));
        assertFalse(SDKUtils.getNotificationStatus(app, "PERSON"));
        assertEquals(View.VISIBLE, ToolbarTest.badge().getVisibility());
        assertEquals(1, tracked("NOTIFICATION_RECEIVE", "msgId=m1"));
    }

    @Test
    public void onlyPublishedMessagesArePosted() throws Exception {
        // pub_method "3", and "1" with a send_error or deleted_messages message_type, post
        // nothing.
        receive(push("3", "1", "x1"));
        receive(push("1", "1", "x2").putExtra("message_type", "send_error"));
        receive(push("1", "1", "x3").putExtra("message_type", "deleted_messages"));
        // pg_type "4" sets the PERSON flag.
        receive(push("2", "4", "m2"));
        waitUntil("the receipt", () -> reported("receiver").contains("m2"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("[m2]", reported("receiver").toString());
        assertTrue(SDKUtils.getNotificationStatus(app, "PERSON"));
        assertFalse(SDKUtils.getNotificationStatus(app, "SYSTEM"));
    }

    @Test
    public void clickOpensTheDeeplinkElseTheUrl() throws Exception {
        // Set beforehand to show that the click clears only the flag of its own type.
        SDKUtils.setNotificationStatus(app, "SYSTEM", true);
        receive(push("1", "4", "m3"));
        waitUntil("the receipt", () -> reported("receiver").contains("m3"));
        Intent open = shadowOf(shadowOf(notifications).getNotification("m3".hashCode()).contentIntent).getSavedIntent();
        DornetorProxyActivity proxy = Robolectric.buildActivity(DornetorProxyActivity.class, open).setup().get();
        assertEquals(Uri.parse("shushan://msg/m3"), shadowOf(proxy).getNextStartedActivity().getData());
        assertFalse(SDKUtils.getNotificationStatus(app, "PERSON"));
        assertTrue(SDKUtils.getNotificationStatus(app, "SYSTEM"));
        assertEquals(View.GONE, ToolbarTest.badge().getVisibility());
        waitUntil("the click report", () -> reported("click").contains("m3"));
        assertEquals(1, tracked("NOTIFICATION_CLICK", "msgId=m3"));

        // With an empty deeplink the URL opens; type "1" clears SYSTEM.
        open.putExtra("deeplink", "").putExtra("type", "1");
        proxy = Robolectric.buildActivity(DornetorProxyActivity.class, open).setup().get();
        assertEquals(Uri.parse("http://news.example/m3"), shadowOf(proxy).getNextStartedActivity().getData());
        assertFalse(SDKUtils.getNotificationStatus(app, "SYSTEM"));
    }

    @Test
    public void gameNotificationPopsWhenDue() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        NotificationHelper.scheduleNotification(7, 10, "Energy", "Full");
        // Not posted after 9 minutes, posted by 10.
        main.idleFor(Duration.ofMinutes(9));
        assertNull(shadowOf(notifications).getNotification(7));
        main.idleFor(Duration.ofMinutes(1));
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Energy", shadowOf(shown).getContentTitle());
        assertEquals("Full", shadowOf(shown).getContentText());
        // The notification opens the game's main activity.
        assertEquals(ShushanMainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
