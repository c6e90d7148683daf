package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.DornetorLogoActivity;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.callback.DornetorLoginListener;
import com.dornetor.sdk.base.callback.DornetorLoginResult;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.base.fragment.auth.AdFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorLoginWebviewFragment;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Login, switch account, logout and role creation, from the game through the SDK's pages to the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GameTestBase {

    /**
     * Request code for the login calls that return through onActivityResult; the login test checks
     * that the started activity carries it.
     */
    static final int REQ = 7;
    /**
     * The "/v2/../" stays as written. The tests compare loaded URLs as exact strings, so PAGE must
     * match the URL the SDK loads character for character.
     */
    static final String PAGE = "http://localhost:18080/tw/v2/../page/";

    /**
     * Gathers every listener answer in arrival order. assertAnswer removes the one it checks, so a
     * later check in the same test sees only new answers.
     */
    final List<DornetorLoginResult> answers = new ArrayList<DornetorLoginResult>();
    final DornetorLoginListener listener = answers::add;

    /** The DornetorSdkActivity that the activity started last, created as Android would. */
    static DornetorSdkActivity sdk(Activity from) {
        // Skips and discards any other started activities until the SDK one. If none is queued, i
        // becomes null and the loop fails with a NullPointerException. Skipped intents can't be
        // inspected afterwards.
        Intent i;
        do {
            i = shadowOf(from).getNextStartedActivity();
        } while (!DornetorSdkActivity.class.getName().equals(i.getComponent().getClassName()));
        // setup() runs create, start and resume, so the SDK activity has shown its first fragment
        // before this returns.
        return Robolectric.buildActivity(DornetorSdkActivity.class, i).setup().get();
    }

    /**
     * Fragments are looked up by their simple class name as tag; null means that page is not
     * showing.
     */
    static Fragment shown(DornetorSdkActivity act, Class<?> fragment) {
        return act.getSupportFragmentManager().findFragmentByTag(fragment.getSimpleName());
    }

    /** Shows the login page (checked) and signs in there as that internal id, with no ad. */
    static DornetorSdkActivity signIn(DornetorSdkActivity act, String internalId) throws Exception {
        // mWebView is static and holds the last created login page. The check makes sure it
        // belongs to this activity's page before the bridge call.
        assertNotNull(shown(act, DornetorLoginWebviewFragment.class));
        assertEquals(PAGE + "login/shushan.do", shadowOf(DornetorLoginWebviewFragment.mWebView).getLastLoadedUrl());
        // The arguments are the internal id, the access key "key-" + id, and an ad URL. The empty
        // ad URL means no AdFragment comes before the player request.
        callJavascript(DornetorLoginWebviewFragment.mWebView, "ANDROID_LOGIN", "doDornetorLogin", internalId,
                "key-" + internalId, "");
        return act;
    }

    /** Waits until the SDK activity ends with that result code; its result data. */
    static Intent result(DornetorSdkActivity act, int code) throws Exception {
        // The finish can follow background work, so this polls instead of asserting at once.
        waitUntil("the SDK activity to finish", act::isFinishing);
        assertEquals(code, shadowOf(act).getResultCode());
        return shadowOf(act).getResultIntent();
    }

    /** The listener got SUCCESS with the values of the result data. */
    void assertAnswer(Intent data) {
        // Exactly one answer since the last check. Removing it lets a test call this again after
        // another login.
        assertEquals(1, answers.size());
        DornetorLoginResult r = answers.remove(0);
        assertEquals(DornetorLoginResult.Status.SUCCESS, r.getStatus());
        assertEquals(data.getStringExtra("PlayerID"), r.getPlayerId());
        assertEquals(data.getStringExtra("UserID"), r.getUid());
        assertEquals(data.getStringExtra("ServerID"), r.getGameServerId());
        assertEquals(data.getStringExtra("ServerName"), r.getServerName());
        assertEquals(data.getStringExtra("LoginToken"), r.getLoginToken());
        // With no LoginType extra the default 0 is compared, so a missing type only passes if the
        // listener also reports 0.
        assertEquals(data.getIntExtra("LoginType", 0), r.getType());
        assertEquals(data.getStringExtra("ExtraLoginInfo"), r.getExtraInfo());
    }

    /** A Facebook session signed in, as the Facebook login leaves it. */
    static Session facebookSession(Activity act) {
        Session.setTestUser("fb1", "Li", "li@example.com", "male");
        // Opens with the login UI allowed. The idle lets the session finish opening before the
        // state is checked.
        Session s = Session.openActiveSession(act, null, true, Collections.singletonList("email"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isOpened());
        return s;
    }

    @Test
    public void loginShowsLogoAndPageThenReturnsThePlayerWithTheExtraInfo() throws Exception {
        DornetorSDK.login(game, REQ, new JSONObject("{\"role\":\"r1\"}"));
        // peek does not consume the intent, so sdk(game) below still finds it.
        assertEquals(REQ, shadowOf(game).peekNextStartedActivityForResult().requestCode);
        DornetorSdkActivity act = sdk(game);

        Intent logo = shadowOf(act).getNextStartedActivity();
        assertEquals(DornetorLogoActivity.class.getName(), logo.getComponent().getClassName());
        Activity logoScreen = Robolectric.buildActivity(DornetorLogoActivity.class, logo).setup().get();
        // The logo screen has to finish within 3 seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logoScreen.isFinishing());

        signIn(act, "100001");
        assertPlayer(result(act, Activity.RESULT_OK), "100001", 1);
        // The extra JSON reaches the qplayer request unchanged, as the same string.
        assertEquals("{\"role\":\"r1\"}", server.lastRequest("qplayer").get("extraInfo"));
    }

    /** The login page keeps to its own site, with its bridge, and opens others in the browser; a confirm dismissed by back answers cancel. */
    @Test
    public void loginPageOpensOtherSitesInTheBrowserAndAnswersADismissedConfirm() throws Exception {
        DornetorSDK.login(game, REQ);
        DornetorSdkActivity act = sdk(game);
        WebView page = DornetorLoginWebviewFragment.mWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false means the WebView loads the URL itself. true means the client handled it, here by
        // starting an ACTION_VIEW intent for the browser.
        assertFalse(client.shouldOverrideUrlLoading(page, PAGE + "server/shushan.do"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://example.com/news"));
        Intent browser;
        // Other activities, such as the logo, may be queued before the browser intent.
        do {
            browser = shadowOf(act).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals("http://example.com/news", browser.getDataString());

        JsResult confirm = Shadow.newInstanceOf(JsResult.class);
        // true means the page waits on the JsResult until the dialog answers.
        assertTrue(shadowOf(page).getWebChromeClient().onJsConfirm(page, PAGE, "Leave?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void adPageShowsTheAdUntilItsCloseButton() throws Exception {
        DornetorSDK.login(game, REQ);
        DornetorSdkActivity act = sdk(game);
        callJavascript(DornetorLoginWebviewFragment.mWebView, "ANDROID_LOGIN", "doDornetorLogin", "100001", "key",
                "http://localhost:18080/ad");
        Fragment ad = shown(act, AdFragment.class);
        WebView adView = ad.getView().findViewById(R.id.dornetor_ad_webview);
        assertEquals("http://localhost:18080/ad", shadowOf(adView).getLastLoadedUrl());
        settle();
        // The player is not asked for while the ad shows; the request only follows the close
        // button.
        assertNull(server.lastRequest("qplayer"));

        ad.getView().findViewById(R.id.dornetor_ad_close).performClick();
        assertPlayer(result(act, Activity.RESULT_OK), "100001", 1);
    }

    @Test
    public void listenerGetsTheSameValues() throws Exception {
        // The listener variant takes no request code; the result still comes back as the activity
        // result.
        DornetorSDK.login(game, new JSONObject("{\"role\":\"r2\"}"), listener);
        Intent data = assertPlayer(result(signIn(sdk(game), "100001"), Activity.RESULT_OK), "100001", 1);
        assertAnswer(data);
    }

    @Test
    public void savedLoginSkipsThePage() throws Exception {
        DornetorSDK.login(game, REQ);
        Intent first = result(signIn(sdk(game), "100001"), Activity.RESULT_OK);

        // directLogin reuses the ids saved by the first login and never shows the login page.
        DornetorSDK.directLogin(game, REQ);
        DornetorSdkActivity act = sdk(game);
        assertNull(shown(act, DornetorLoginWebviewFragment.class));
        Intent again = assertPlayer(result(act, Activity.RESULT_OK), "100001", 1);
        assertEquals(first.getStringExtra("PlayerID"), again.getStringExtra("PlayerID"));
    }

    @Test
    public void serverPageChoosesTheServer() throws Exception {
        // With a server list, the first SDK activity starts a second one for the server page, and
        // qplayer waits for the choice.
        GameConsts.HAS_SERVER_LIST = true;
        DornetorSDK.login(game, listener);
        // The inner sdk() is started by the game, the outer one by that first SDK activity.
        DornetorSdkActivity servers = sdk(signIn(sdk(game), "100001"));
        assertEquals(PAGE + "server/shushan.do", shadowOf(DornetorLoginWebviewFragment.mWebView).getLastLoadedUrl());
        assertNull(server.lastRequest("qplayer"));

        // The first argument becomes qplayer's serverId. The other two come back as ServerID and
        // ServerName.
        callJavascript(DornetorLoginWebviewFragment.mWebView, "ANDROID_LOGIN", "doServerSelect", "7", "s7", "Seven");
        Intent data = result(servers, Activity.RESULT_OK);
        assertEquals("s7", data.getStringExtra("ServerID"));
        assertEquals("Seven", data.getStringExtra("ServerName"));
        assertEquals("7", server.lastRequest("qplayer").get("serverId"));
        assertAnswer(data);
    }

    @Test
    public void refusedPlayerShowsTheErrorClearsTheSavedLoginAndFails() throws Exception {
        DornetorSDK.login(game, listener);
        // The page signs in with an empty internal id: it is saved and sent, and the stand-in refuses it.
        assertNull(result(signIn(sdk(game), ""), com.dornetor.sdk.base.DornetorSDK.RESULT_FAILURE));
        assertEquals("", server.lastRequest("qplayer").get("internalId"));
        assertEquals("(-1) no user signed in", ShadowToast.getTextOfLatestToast());
        // A refusal resets the saved internal id to "0".
        assertEquals("0", SDKUtils.getLastLoginInternalID(game));
        assertEquals(DornetorLoginResult.Status.FAILURE, answers.get(0).getStatus());
    }

    @Test
    public void switchAccountLogsOutAndSignsInAgainAsType2() throws Exception {
        DornetorSDK.login(game, REQ);
        result(signIn(sdk(game), "100001"), Activity.RESULT_OK);
        // Opened after the login, so it is switchAccount itself that has to close it.
        Session fb = facebookSession(game);

        DornetorSDK.switchAccount(game, REQ);
        assertTrue(fb.isClosed());
        // Sign-ins after switchAccount report LoginType 2; plain logins report 1.
        assertPlayer(result(signIn(sdk(game), "100002"), Activity.RESULT_OK), "100002", 2);

        DornetorSDK.switchAccount(game, listener);
        Intent data = assertPlayer(result(signIn(sdk(game), "100003"), Activity.RESULT_OK), "100003", 2);
        assertAnswer(data);
    }

    @Test
    public void logoutResetsTheSavedLoginAndClosesFacebook() throws Exception {
        DornetorSDK.login(game, REQ);
        result(signIn(sdk(game), "100001"), Activity.RESULT_OK);
        Session fb = facebookSession(game);
        DornetorSDK.logout(game);
        assertEquals("0", SDKUtils.getLastLoginInternalID(game));
        assertTrue(fb.isClosed());
    }

    @Test
    public void cpaCompleteTracksTheRoleAndPostsItOnlyAfterALogin() throws Exception {
        DornetorSDK.CPAComplete(game, "s1");
        // Before any login, CPAComplete still sends ncr with internal id "0" but posts no role.
        waitUntil("ncr", () -> server.lastRequest("ncr") != null);
        assertEquals("0", server.lastRequest("ncr").get("internalId"));
        assertTrue(server.roles().isEmpty());

        DornetorSDK.login(game, REQ);
        result(signIn(sdk(game), "100001"), Activity.RESULT_OK);
        DornetorSDK.CPAComplete(game, "s2");
        waitUntil("the role", () -> server.roles().size() == 1);
        assertEquals("100001", server.roles().get(0).internalId);
        assertEquals("s2", server.roles().get(0).gameServerCode2);
        // Both calls are tracked as CREATE_ROLE, but only the second carries the signed-in id and
        // server.
        assertEquals(2, tracked("CREATE_ROLE"));
        assertEquals(1, tracked("CREATE_ROLE", "internalId=100001", "server=s2"));
    }
}
