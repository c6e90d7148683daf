package com.obvifen.game;

import static com.obvifen.game.LoginTest.result;
import static com.obvifen.game.LoginTest.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.base.fragment.auth.AdFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorLoginWebviewFragment;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** Open-ID logins from the web login page: Facebook (0), Google+ (1), Naver (2). */
@RunWith(RobolectricTestRunner.class)
public class OpenIdLoginTest extends GameTestBase {

    /**
     * Request code for every login started here.
     */
    private static final int LOGIN = 7;

    /**
     * Set by openIdLogin; tapOpenId, loginResult and the assertions read it.
     */
    private DornetorSdkActivity sdk;

    @Test
    public void facebookLogin() throws Exception {
        Session.setTestUser("fb-77", "Li Xiaoyao", "xiaoyao@example.com", "male");
        // Spec 0 is the Facebook button on the page.
        openIdLogin(0);

        Intent result = loginResult("fbauth:fb-77");
        assertEquals("fb-77", result.getStringExtra("facebookID"));
        Map<String, String> auth = server.lastRequest("fbauth");
        assertEquals("fb-77", auth.get("fbUserId"));
        assertEquals("Li Xiaoyao", auth.get("name"));
        assertEquals("xiaoyao@example.com", auth.get("email"));
        // The test user's "male" is sent as "M".
        assertEquals("M", auth.get("gender"));
        assertNotNull(auth.get("accessToken"));
    }

    @Test
    public void googlePlusLoginWithThePickedAccount() throws Exception {
        AccountManager accounts = AccountManager.get(game);
        shadowOf(accounts).addAccount(new Account("first@gmail.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("linger@gmail.com", "com.google"));
        GoogleApiClient.setTestPerson("first@gmail.com", new Person("First", 0));
        // Person gender 1 reaches gauth as "F".
        GoogleApiClient.setTestPerson("linger@gmail.com", new Person("Zhao Linger", 1));
        openIdLogin(1);

        ListView list = (ListView) sdk.findViewById(R.id.dornetor_googleplus_auth_list);
        assertEquals(2, list.getCount());
        // Picks the second row, so the auth has to use the picked account, not the first one.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Intent result = loginResult("gauth:linger@gmail.com");
        Map<String, String> auth = server.lastRequest("gauth");
        assertEquals("Zhao Linger", auth.get("name"));
        assertEquals("F", auth.get("gender"));
        assertNotNull(auth.get("accessToken"));
        // facebookID is set only for Facebook sign-ins.
        assertNull(result.getStringExtra("facebookID"));
    }

    @Test
    public void naverLoginAfterAFacebookLogin() throws Exception {
        Session.setTestUser("fb-77", "Li Xiaoyao", "xiaoyao@example.com", "male");
        openIdLogin(0);
        assertEquals("fb-77", loginResult("fbauth:fb-77").getStringExtra("facebookID"));
        // Logs out so the Naver login starts without the Facebook one. Its result carries no
        // facebookID even after the earlier Facebook login.
        DornetorSDK.logout(game);

        OAuthLogin.setTestUser("nv-9", "Anu", "anu@naver.com", "F", "20-29", "05-14");
        // With an ad URL, the result only comes after the ad's close button.
        server.setAdUrl("http://localhost:18080/ad");
        openIdLogin(2);

        waitUntil("the ad page", () -> sdk.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof AdFragment);
        sdk.findViewById(R.id.dornetor_ad_close).performClick();
        Intent result = loginResult("nvauth:nv-9");
        Map<String, String> auth = server.lastRequest("nvauth");
        assertEquals("Anu", auth.get("name"));
        assertEquals("anu@naver.com", auth.get("email"));
        assertEquals("F", auth.get("gender"));
        assertEquals("20-29", auth.get("age"));
        assertEquals("05-14", auth.get("birthday"));
        assertNotNull(auth.get("accessToken"));
        assertNull(result.getStringExtra("facebookID"));
    }

    /**
     * A cancelled Facebook or Naver sign-in goes back to the web login page and asks the platform nothing.
     * The platform refuses each provider's user: its error shows, and Facebook and Google+ go back
     * to the web login page, Naver out of the login.
     */
    @Test
    public void cancelledSignInGoesBackAndRefusedAuthShowsItsError() throws Exception {
        Session.cancelTestLogin();
        openIdLogin(0);
        // A cancelled Facebook sign-in stays on the same SDK activity, back on the web login page.
        assertTrue(sdk.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof DornetorLoginWebviewFragment);
        assertNull(server.lastRequest("fbauth"));
        OAuthLogin.cancelTestLogin();
        // tapOpenId, not openIdLogin, because the same activity is still showing the login page.
        tapOpenId(2);
        settle();
        assertTrue(sdk.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof DornetorLoginWebviewFragment);
        assertNull(server.lastRequest("nvauth"));

        server.refuseNextAuth("fbauth", "banned");
        Session.setTestUser("fb-77", "Li Xiaoyao", "xiaoyao@example.com", "male");
        tapOpenId(0);
        // Toasts are counted across the whole test, so each refusal expects one more: 1, 2, 3.
        assertRefused(1);
        assertTrue(sdk.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof DornetorLoginWebviewFragment);

        server.refuseNextAuth("gauth", "banned");
        shadowOf(AccountManager.get(game)).addAccount(new Account("linger@gmail.com", "com.google"));
        GoogleApiClient.setTestPerson("linger@gmail.com", new Person("Zhao Linger", 1));
        tapOpenId(1);
        assertRefused(2);
        assertTrue(sdk.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof DornetorLoginWebviewFragment);

        server.refuseNextAuth("nvauth", "banned");
        OAuthLogin.setTestUser("nv-9", "Anu", "anu@naver.com", "F", "20-29", "05-14");
        tapOpenId(2);
        assertRefused(3);
        // Only the Naver refusal ends the login. It ends as cancelled, with the internal id left
        // at "0" and no player request.
        assertTrue(sdk.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sdk).getResultCode());
        assertEquals("0", SDKUtils.getInternalID(sdk));
        assertNull(server.lastRequest("qplayer"));
    }

    /** Naver reports a sign-in whose token its profile API refuses: the error shows and the login ends, asking the platform nothing. */
    @Test
    public void naverProfileRefusedShowsItAndLeaves() throws Exception {
        openIdLogin(2);
        Fragment naver = sdk.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's private handler is reached by reflection, so the field name must match
        // the fragment's code.
        Field handler = naver.getClass().getDeclaredField("mOAuthLoginHandler");
        handler.setAccessible(true);
        ((OAuthLoginHandler) handler.get(naver)).run(true);
        waitUntil("the login to end", () -> sdk.isFinishing());
        // The toast text is compared exactly as the fragment shows it.
        assertEquals("네이버는 플레이어의 정보를 얻을 수 없습니다", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("nvauth"));
    }

    /** The Facebook login screen's answer reaches the Facebook page once: one cancel toast. */
    @Test
    public void facebookLoginScreenAnswerIsHandledOnce() throws Exception {
        openIdLogin(0);
        Intent login = new Intent("com.facebook.LoginActivity");
        // Started from the fragment, so the activity routes the result back to that fragment.
        sdk.getSupportFragmentManager().findFragmentById(R.id.container).startActivityForResult(login, 0xface);
        shadowOf(sdk).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Exactly one toast shows the cancel was handled once, not by both the activity and the
        // fragment.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已取消 Facebook 登入", ShadowToast.getTextOfLatestToast());
    }

    private void assertRefused(int toasts) throws Exception {
        // Waits for the running toast count to reach the given number, then checks that the latest
        // toast is the refusal, with its code in parentheses.
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() == toasts);
        assertEquals("(-1) banned", ShadowToast.getTextOfLatestToast());
    }

    /** Logs in from the game, opens the web login page and taps the page's open-ID button. */
    private void openIdLogin(int spec) throws Exception {
        DornetorSDK.login(game, LOGIN);
        sdk = sdk(game);
        tapOpenId(spec);
    }

    private void tapOpenId(int spec) throws Exception {
        callJavascript(DornetorLoginWebviewFragment.mWebView, "ANDROID_LOGIN", "doOpenIdLogin", spec);
    }

    /** The web login's result for the provider's user, whose internal id the auth saved. */
    private Intent loginResult(String providerUser) throws Exception {
        Intent result = result(sdk, Activity.RESULT_OK);
        // The server records which internal id it gave each provider user, keyed as "path:user
        // id".
        String internalId = server.internalIds().get(providerUser);
        // The SDK must have saved that same id, and the login reports type 1.
        assertEquals(internalId, SDKUtils.getInternalID(sdk));
        return assertPlayer(result, internalId, 1);
    }
}
