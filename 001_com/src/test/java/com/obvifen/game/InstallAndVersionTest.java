package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dornetor.sdk.base.DornetorInstallIntentService;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's version check and the install referrer, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallAndVersionTest extends GameTestBase {

    @Test
    public void checkVersionGivesThePlayStoreIntentOnlyForANewerGame() throws Exception {
        int code = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionCode;
        // The installed version code itself is not newer, so no intent is returned.
        server.publishGameVersion(code);
        assertNull(DornetorSDK.checkVersion(game));

        server.publishGameVersion(code + 1);
        Intent store = DornetorSDK.checkVersion(game);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The referrer is URL-encoded into the store link's query.
        assertEquals("https://play.google.com/store/apps/details?id=com.dornetor.publlw"
                + "&referrer=utm_source%3DUpdate%26utm_medium%3D1.0", store.getDataString());
    }

    /** Play's INSTALL_REFERRER broadcast, and the service the receiver starts, as Android runs them. */
    static void referrer(Application app, String referrer) {
        // The receiver only starts the service. It is created and run here with flags 0 and start
        // id 1.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextStartedService(DornetorInstallIntentService.class);
        Robolectric.buildService(DornetorInstallIntentService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void firstReferrerIsSavedCountedAndTrackedALaterOneChangesNothing() throws Exception {
        // The broadcast wakes a process where nothing of the SDK is initialised yet.
        clearSdkFlags();
        Application app = RuntimeEnvironment.getApplication();

        // Only the first referrer is saved, sent and tracked. The later one changes nothing.
        referrer(app, "utm_source=first");
        waitUntil("the install", () -> server.installs().size() == 1);
        assertEquals("utm_source=first", server.installs().get(0).referer);
        assertEquals("utm_source=first", SDKUtils.getReferer(app));

        referrer(app, "utm_source=later");
        // Settles because the later referrer must cause no second install.
        settle();
        assertEquals(1, server.installs().size());
        assertEquals("utm_source=first", SDKUtils.getReferer(app));
        assertEquals(1, tracked("INSTALL"));
        assertEquals(1, tracked("INSTALL", "referrer=utm_source=first"));
    }
}
