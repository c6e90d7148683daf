package com.obvifen.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dornetor.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The running game against the platform server stand-in: each test gets a fresh server and a game
 * launched as Android's launcher would. Robolectric keeps static fields across tests in one class
 * loader while it clears the app's preferences, so the process-wide flags of the facade and the SDK
 * are cleared as a new process would have them.
 */
public abstract class GameTestBase {

    protected PlatformServer server;
    protected ActivityController<ShushanMainActivity> controller;
    protected ShushanMainActivity game;

    @Before
    public void startGame() throws Exception {
        setStatic("com.dornetor.sdk.base.dex.DornetorSDK", "INIT", false);
        setStatic("com.dornetor.sdk.base.dex.DornetorSDK", "DornetorSDKDex", null);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "INITIALED", false);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "IS_LOGIN", false);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "loginCallback", null);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "purchaseCallback", null);
        setStatic("com.dornetor.sdk.base.tracking.DornetorTracker", "instance", null);
        server = new PlatformServer(PlatformServer.DEFAULT_GAME_CODE, PlatformServer.DEFAULT_KEY,
                PlatformServer.DEFAULT_GCM_KEY, PlatformServer.DEFAULT_BILLING_KEY,
                PlatformServer.DEFAULT_CURRENCY, PlatformServer.DEFAULT_RATE);
        server.start(PlatformServer.DEFAULT_API_PORT, PlatformServer.DEFAULT_PARTNER_PORT);
        bindPushService();
        controller = Robolectric.buildActivity(ShushanMainActivity.class).setup();
        game = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Android creates the push service the game binds; Robolectric's bindService does not. */
    static void bindPushService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class),
                Robolectric.setupService(PushService.class).onBind(null));
    }

    /** The next intent that started the service (a bind counts as a start), skipping others. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " started", intent);
        return intent;
    }

    /** Runs the main looper until the condition holds: the SDK's tasks answer from other threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for tasks whose absence of an effect is checked. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
