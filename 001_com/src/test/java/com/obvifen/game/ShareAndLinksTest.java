package com.obvifen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.base.pubspace.FakeActivity;
import com.dornetor.sdk.base.pubspace.PubspaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * These tests run the SDK inside the shared game set-up of GameTestBase, and check what each call
 * starts, shows or sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndLinksTest extends GameTestBase {

    /**
     * Without LINE installed, lineShare only toasts: the given text, or a built-in one when that
     * text is empty.
     */
    @Test
    public void lineShareSendsToLineOrToastsWithoutIt() {
        DornetorSDK.lineShare(game, "Join me", "Get LINE");
        assertEquals("Get LINE", ShadowToast.getTextOfLatestToast());
        DornetorSDK.lineShare(game, "Join me", "");
        assertEquals("請先安裝LINE後再行使用", ShadowToast.getTextOfLatestToast());

        // Once the package is known to the package manager, the share goes straight to LINE's chat
        // picker as plain text.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);
        DornetorSDK.lineShare(game, "Join me", "Get LINE");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivity",
                share.getComponent().getClassName());
        assertEquals("text/plain", share.getType());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pubspaceLinkDownloadsAndInstallsTheApk() throws Exception {
        // 2 << 20 is 2,097,152 bytes. The last byte is non-zero so the array check also proves the
        // end of the file arrived.
        byte[] apk = new byte[2 << 20];
        apk[apk.length - 1] = 7;
        server.publishApk("shushan", apk);
        // The download goes into a pipe that holds less than the APK: it stops, its progress
        // notification up, until the test reads on. The test opens the pipe both ways, so no
        // open waits for the other end.
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/shushan.apk");
        file.getParentFile().mkdirs();
        // mkfifo must exist on the host running the test; exit code 0 means the named pipe was
        // made where the download writes.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());

        // The query carries the game and then the campaign; the campaign later comes back as the
        // referrer sent to the server.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pubspace://install?shushan&camp1"));
        assertEquals(FakeActivity.class.getName(),
                game.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The link activity only starts the service, so the test creates and starts that service
        // by hand.
        Robolectric.buildActivity(FakeActivity.class, link).setup();
        Intent start = nextStartedService(PubspaceService.class);
        PubspaceService service = Robolectric.buildService(PubspaceService.class, start).create().startCommand(0, 1).get();
        assertEquals("開始下載", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        try (RandomAccessFile pipe = new RandomAccessFile(file, "rw")) {
            waitUntil("the progress notification", () -> shadowOf(nm).size() > 0);
            Notification progress = shadowOf(nm).getNotification(0);
            assertEquals("shushan", shadowOf(progress).getContentTitle());
            assertTrue(shadowOf(progress).getContentText().toString().startsWith("下載: "));
            // The service waits 5 seconds, and for the download, before it stops itself.
            Thread.sleep(5500);
            // Still running after the 5 seconds, because the download is held up by the full pipe.
            assertFalse(shadowOf(service).isStoppedBySelf());
            // Reads through the descriptor the test already holds, and only as much as is
            // available, so the wait loop never blocks.
            InputStream in = new FileInputStream(pipe.getFD());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            waitUntil("the whole APK", () -> {
                byte[] some = new byte[in.available()];
                got.write(some, 0, in.read(some));
                return got.size() == apk.length;
            });
            assertArrayEquals(apk, got.toByteArray());
        }
        // The installer starts only after the whole APK has gone through the pipe.
        waitUntil("the installer", () -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("camp1", server.partnerCalls().get(0).fields.get("referrer"));
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    /** A link without its campaign starts no download; a download that fails installs nothing. */
    @Test
    public void pubspaceLinkWithoutACampaignOrAnApkInstallsNothing() throws Exception {
        // Drops services started by the base set-up, so the null check below sees only what this
        // link starts.
        shadowOf(game.getApplication()).clearStartedServices();
        Uri noCampaign = Uri.parse("pubspace://install?shushan");
        assertTrue(Robolectric.buildActivity(FakeActivity.class, new Intent(Intent.ACTION_VIEW, noCampaign)).setup().get()
                .isFinishing());
        assertNull(shadowOf(game.getApplication()).peekNextStartedService());

        // A game the server never published makes the download fail.
        Uri unpublished = Uri.parse("pubspace://install?nogame&camp1");
        Robolectric.buildActivity(FakeActivity.class, new Intent(Intent.ACTION_VIEW, unpublished)).setup();
        PubspaceService service = Robolectric.buildService(PubspaceService.class, nextStartedService(PubspaceService.class))
                .create().startCommand(0, 1).get();
        // Even after a failed download the service stops itself, and no installer is started.
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(game.getApplication()).peekNextStartedActivity());
    }
}
