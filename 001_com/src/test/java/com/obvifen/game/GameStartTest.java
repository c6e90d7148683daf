package com.obvifen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.cocos2dx.lib.NotificationHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends GameTestBase {

    private static final String FACADE = DornetorSDK.class.getName();

    @Test
    public void startsAndInitialisesTheSdkThroughTheFacadeFromTheDexResource() throws Exception {
        // The first start copies the raw resource unchanged into the private dex directory.
        assertArrayEquals(rawDex(), Files.readAllBytes(dexFile().toPath()));
        // This is the same object as the SDK's singleton, so the facade loaded it.
        assertSame(com.dornetor.sdk.base.DornetorSDK.getInstance(), getStatic(FACADE, "DornetorSDKDex"));
        assertEquals("shushan", SDKUtils.getGameCode(game));
        // The API URL points at the local server's API port.
        assertEquals("http://localhost:18080/tw/v2/", ApiUtils.getApiURL());
    }

    @Test
    public void pushServiceIsStartedAndBoundUntilDestroy() throws Exception {
        nextStartedService(PushService.class);
        ServiceConnection connection = shadowOf(game.getApplication()).getBoundServiceConnections().get(0);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // A delay of 0 pops on the next idle of the main looper, so one notification is posted.
        NotificationHelper.scheduleNotification(1, 0, "Shushan", "due now");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(game.getApplication()).getUnboundServiceConnections().contains(connection));
        // After destroy the binder is gone, so this schedules nothing and the count stays 1.
        NotificationHelper.scheduleNotification(2, 0, "Shushan", "after the game");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void newerSdkIsDownloadedAndKeptByTheCopyCheck() throws Exception {
        byte[] jar = jar();
        waitUntil("the SDK version check", () -> server.lastRequest("pgsdkvc") != null);
        // Published at the SDK's own version code 20: not newer, nothing is downloaded.
        server.publishSdk(jar, 20);
        Map<String, String> check = server.lastRequest("pgsdkvc");
        newProcess();
        // Compared by identity: a new request map means the new process checked again.
        waitUntil("the second version check", () -> server.lastRequest("pgsdkvc") != check);
        settle();
        // A dex length of 0 means nothing was downloaded, and the dex file is still the raw
        // resource.
        assertEquals(0, SDKUtils.getDexLength(game));
        assertArrayEquals(rawDex(), Files.readAllBytes(dexFile().toPath()));

        // 21 is above the SDK's 20, so this jar is downloaded.
        server.publishSdk(jar, 21);
        newProcess();
        waitUntil("the newer SDK in the dex folder", () -> Arrays.equals(jar, Files.readAllBytes(dexFile().toPath())));
        assertEquals(jar.length, SDKUtils.getDexLength(game));
        // The facade's copy check in a new process keeps the downloaded SDK.
        setStatic(FACADE, "INIT", false);
        DornetorSDK.init(game);
        assertArrayEquals(jar, Files.readAllBytes(dexFile().toPath()));
    }

    /** Ends the game and starts it as a new process would, its SDK flags cleared. */
    private void newProcess() throws Exception {
        controller.pause().stop().destroy();
        clearSdkFlags();
        // setup runs create, start, postCreate and resume and makes the activity visible, as a
        // launch would.
        controller = Robolectric.buildActivity(ShushanMainActivity.class).setup();
        game = controller.get();
    }

    private File dexFile() {
        return new File(game.getDir("dex", Context.MODE_PRIVATE), "dornetor_dex.jar");
    }

    private byte[] rawDex() throws Exception {
        return game.getResources().openRawResource(R.raw.dornetor_dex).readAllBytes();
    }

    private static byte[] jar() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A jar holding only a manifest, enough to tell it apart from the raw resource by its
        // bytes.
        new JarOutputStream(out, new Manifest()).close();
        return out.toByteArray();
    }
}
