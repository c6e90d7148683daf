package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.stub.PlatformServer;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.netpub.pubtracesdk.PubtraceAPI;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The running game against the platform server stand-in: each test gets a fresh server and a game
 * launched as Android's launcher would. Robolectric keeps static fields across tests in one class
 * loader while it clears the app's preferences, so the process-wide flags of the facade and the SDK,
 * the toolbar's views and the stand-ins' state are cleared as a new process would have them.
 */
public abstract class GameTestBase {

    protected PlatformServer server;
    protected ActivityController<ShushanMainActivity> controller;
    protected ShushanMainActivity game;

    @Before
    public void startGame() throws Exception {
        // Flags are cleared first, so none of the last test's SDK state reaches this launch.
        clearSdkFlags();
        // The toolbar's views are static: a new process has none.
        for (String field : new String[] { "mParentView", "mWidgetNumView", "mImageView" }) {
            setStatic(DornetorWidgetService.class.getName(), field, null);
        }
        // These classes keep state in statics across tests. Each is reset to what a new process
        // would have.
        Session.reset();
        GoogleApiClient.reset();
        OAuthLogin.reset();
        PubtraceAPI.reset();
        BillingServiceStandIn.reset();
        // The server and the push service binding come before the launch, which uses both.
        server = startServer();
        bindPushService();
        controller = Robolectric.buildActivity(ShushanMainActivity.class).setup();
        game = controller.get();
    }

    /** The process-wide flags of the facade and the SDK, as a new process has them. */
    static void clearSdkFlags() throws Exception {
        // Each class and field named here must exist, or getDeclaredField throws and every test
        // fails in @Before.
        setStatic("com.dornetor.sdk.base.dex.DornetorSDK", "INIT", false);
        setStatic("com.dornetor.sdk.base.dex.DornetorSDK", "DornetorSDKDex", null);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "INITIALED", false);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "IS_LOGIN", false);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "loginCallback", null);
        setStatic("com.dornetor.sdk.base.DornetorSDK", "purchaseCallback", null);
        setStatic("com.dornetor.sdk.base.tracking.DornetorTracker", "instance", null);
    }

    /** A platform server stand-in with the app's defaults, listening on the default ports. */
    static PlatformServer startServer() throws Exception {
        PlatformServer server = new PlatformServer(PlatformServer.DEFAULT_GAME_CODE, PlatformServer.DEFAULT_KEY,
                PlatformServer.DEFAULT_GCM_KEY, PlatformServer.DEFAULT_BILLING_KEY,
                PlatformServer.DEFAULT_CURRENCY, PlatformServer.DEFAULT_RATE);
        // Fixed ports. The @After stop frees them for the next test's server.
        server.start(PlatformServer.DEFAULT_API_PORT, PlatformServer.DEFAULT_PARTNER_PORT);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Android creates the push service the game binds; Robolectric's bindService does not. */
    static void bindPushService() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService then answers with this binder, from a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class),
                Robolectric.setupService(PushService.class).onBind(null));
    }

    /** The next intent that started the service (a bind counts as a start), skipping others. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent;
        // Drains the started-service queue and drops the intents it skips. A null ends the loop
        // and fails the assertion.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " started", intent);
        return intent;
    }

    /** Calls the page's JavaScript interface as its script would: the method of that name and argument count. */
    protected static void callJavascript(WebView webView, String interfaceName, String method, Object... args)
            throws Exception {
        Object jsInterface = shadowOf(webView).getJavascriptInterface(interfaceName);
        // Picks the first public method with that name and argument count. Overloads with the same
        // count are not told apart.
        for (Method m : jsInterface.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(jsInterface, args);
                // The interface's effects are posted to the main looper, so it is idled before
                // returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + method + " with " + args.length + " arguments on " + interfaceName);
    }

    /** How many Pubtrace events of that name were tracked with all these properties (they print sorted by name). */
    protected static int tracked(String event, String... properties) {
        int count = 0;
        for (String call : PubtraceAPI.trackedEvents()) {
            // The call is split on braces, spaces and commas, so each property must be one token
            // like "referrer=utm_source=first". With no properties, every event of that name
            // counts.
            if (call.startsWith("track(" + event + ", {")
                    && Arrays.asList(call.split("[{}]| |,")).containsAll(Arrays.asList(properties))) {
                count++;
            }
        }
        return count;
    }

    /** The login result holds the stand-in's player of that internal id on the default server. */
    protected Intent assertPlayer(Intent data, String internalId, int loginType) {
        String playerId = null;
        for (PlatformServer.Player p : server.players()) {
            // Only the player on server "1" is matched. If several match, the last one wins.
            if (p.internalId.equals(internalId) && "1".equals(p.serverId)) {
                playerId = p.playerId;
            }
        }
        assertEquals(playerId, data.getStringExtra("PlayerID"));
        assertEquals(internalId, data.getStringExtra("UserID"));
        assertEquals("1", data.getStringExtra("ServerID"));
        assertEquals("1", data.getStringExtra("ServerName"));
        assertFalse(data.getStringExtra("LoginToken").isEmpty());
        assertEquals(loginType, data.getIntExtra("LoginType", 0));
        assertEquals("{\"uid\":\"" + internalId + "\"}", data.getStringExtra("ExtraLoginInfo"));
        return data;
    }

    /** Runs the main looper until the condition holds: the SDK's tasks answer from other threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Waits up to 20 seconds. The main looper is idled before each check, with 20 ms sleeps
        // between checks so other threads can answer.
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
        // 50 rounds of 20 ms, about one second, because an absent effect gives nothing to wait
        // for.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        // Looked up by class name, so private statics of classes the test cannot name are still
        // reachable.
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
