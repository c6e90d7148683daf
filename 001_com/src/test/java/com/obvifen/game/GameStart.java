package com.obvifen.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start (README): the game comes up against the platform server stand-in as Android's launcher
 * starts it, and says what came up. Its name is no test's, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        // The server goes up before the game, because the game calls it while starting.
        PlatformServer server = GameTestBase.startServer();
        say("platform server stand-in: API on port " + PlatformServer.DEFAULT_API_PORT + ", partner hosts on port "
                + PlatformServer.DEFAULT_PARTNER_PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Bound before launch so that the game's bindService finds the push service.
        GameTestBase.bindPushService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent: " + launch);
        ActivityController<ShushanMainActivity> controller = Robolectric.buildActivity(ShushanMainActivity.class, launch);
        // This is the launcher's lifecycle order. Idling the main looper then runs what the start
        // posted.
        ShushanMainActivity game = controller.create().start().postCreate(null).resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        say("created, started, resumed: " + game.getClass().getName());

        // The facade's static holds the SDK object. Its first interface and its class loader show
        // where it was loaded from.
        Object sdk = GameTestBase.getStatic("com.dornetor.sdk.base.dex.DornetorSDK", "DornetorSDKDex");
        say("SDK loaded through the facade: " + sdk.getClass().getName() + " as "
                + sdk.getClass().getInterfaces()[0].getName() + ", class loader " + sdk.getClass().getClassLoader());
        File dex = new File(game.getDir("dex", Context.MODE_PRIVATE), "dornetor_dex.jar");
        byte[] raw = game.getResources().openRawResource(R.raw.dornetor_dex).readAllBytes();
        // Prints true when the dex file still matches the raw resource byte for byte.
        say("dex file: " + dex + ", " + dex.length() + " bytes, the raw resource dornetor_dex: "
                + Arrays.equals(raw, Files.readAllBytes(dex.toPath())));
        say("game code: " + SDKUtils.getGameCode(game) + ", API URL: " + ApiUtils.getApiURL());

        Intent pushService = GameTestBase.nextStartedService(PushService.class);
        say("push service started: " + pushService.getComponent().getClassName() + ", bound: "
                + shadowOf(app).getBoundServiceConnections().size() + " connection, NotificationHelper's binder: "
                + GameTestBase.getStatic("org.cocos2dx.lib.NotificationHelper", "sBinder"));
        Intent toolbar = GameTestBase.nextStartedService(DornetorWidgetService.class);
        // The toolbar service is only recorded as started, so it is created here to reach its
        // widget.
        Robolectric.buildService(DornetorWidgetService.class, toolbar).create();
        View widget = DornetorWidgetService.mImageView.getRootView();
        say("toolbar service started: " + toolbar.getComponent().getClassName() + ", widget "
                + (widget.getVisibility() == View.VISIBLE ? "shown" : "not shown"));
        // The version check is answered off the main thread. Settling then gives a download time
        // to show in the dex length.
        GameTestBase.waitUntil("the SDK version check", () -> server.lastRequest("pgsdkvc") != null);
        GameTestBase.settle();
        say("SDK version check sent " + server.lastRequest("pgsdkvc") + ", dex length recorded: "
                + SDKUtils.getDexLength(game) + " (0: no newer SDK downloaded)");

        // Pause hides the widget. Stop stops the toolbar service. Destroy unbinds the push service
        // and clears NotificationHelper's binder.
        controller.pause();
        say("paused: toolbar widget " + (widget.getVisibility() == View.GONE ? "hidden" : "still shown"));
        controller.stop();
        say("stopped: toolbar service stopped: " + shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        say("destroyed: push service unbound: " + shadowOf(app).getUnboundServiceConnections().size()
                + " connection, NotificationHelper's binder: "
                + GameTestBase.getStatic("org.cocos2dx.lib.NotificationHelper", "sBinder"));
        server.stop();
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
