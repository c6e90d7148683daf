// Stand-in for the Naver login SDK's OAuthLogin: a Naver sign-in with no network. A user is signed
// in only when a test or the start sets one (setTestUser). A login with a user set succeeds with
// tokens computed from the user, the client id and the app; after a requested cancel
// (cancelTestLogin) it fails as cancelled by the user; otherwise it waits until a later
// setTestUser or cancelTestLogin. The handler is told later on the main looper, as from Naver.
// requestApi answers the profile API (getUserProfile.xml) with the signed-in user's data as XML.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OAuthLogin {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static OAuthLogin instance;
    private static Map<String, String> testUser;
    private static boolean cancelNext;
    private static final List<PendingLogin> pending = new ArrayList<PendingLogin>();

    private String clientId;
    private Map<String, String> user;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private String tokenType;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    private static final class PendingLogin {
        final String packageName;
        final OAuthLoginHandler handler;

        PendingLogin(String packageName, OAuthLoginHandler handler) {
            this.packageName = packageName;
            this.handler = handler;
        }
    }

    private OAuthLogin() {
    }

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName,
            String callbackIntent) {
        // clientSecret, clientName and callbackIntent are ignored; the Naver SDK sends the secret
        // when it requests tokens.
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        // Starts no activity, unlike the Naver SDK, which opens the Naver app or a login page.
        PendingLogin login = new PendingLogin(activity.getPackageName(), handler);
        synchronized (OAuthLogin.class) {
            if (cancelNext) {
                cancelNext = false;
                post(login, null);
            } else if (testUser != null) {
                post(login, testUser);
            } else {
                pending.add(login);
            }
        }
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getRefreshToken(Context context) {
        return refreshToken;
    }

    public synchronized long getExpiresAt(Context context) {
        return expiresAt;
    }

    public synchronized String getTokenType(Context context) {
        return tokenType;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** The profile API's XML for the user the access token belongs to; an error result otherwise. */
    public synchronized String requestApi(Context context, String accessToken, String url) {
        // Answers on any thread; the Naver SDK's network request fails on Android's main thread.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result>");
        if (user == null || accessToken == null || !accessToken.equals(this.accessToken)) {
            return xml.append("<resultcode>401</resultcode><message>invalid access token</message></result></data>")
                    .toString();
        }
        if (!url.endsWith("/getUserProfile.xml")) {
            return xml.append("<resultcode>404</resultcode><message>unknown api</message></result></data>")
                    .toString();
        }
        xml.append("<resultcode>00</resultcode><message>success</message></result><response>");
        for (Map.Entry<String, String> field : user.entrySet()) {
            xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                    .append("</").append(field.getKey()).append('>');
        }
        return xml.append("</response></data>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Tells the login's handler on the main looper: signed in as user, or cancelled when null. */
    private void post(final PendingLogin login, final Map<String, String> signedIn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (OAuthLogin.this) {
                    if (signedIn != null) {
                        user = signedIn;
                        String key = login.packageName + "|" + clientId + "|" + signedIn.get("id");
                        accessToken = UUID.nameUUIDFromBytes(("naver-access|" + key).getBytes(StandardCharsets.UTF_8))
                                .toString();
                        refreshToken = UUID.nameUUIDFromBytes(("naver-refresh|" + key).getBytes(StandardCharsets.UTF_8))
                                .toString();
                        expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
                        tokenType = "bearer";
                        lastErrorCode = OAuthErrorCode.NONE;
                        lastErrorDesc = "";
                    } else {
                        lastErrorCode = OAuthErrorCode.USER_CANCEL;
                        lastErrorDesc = "the user cancelled the login";
                    }
                }
                login.handler.run(signedIn != null);
            }
        });
    }

    /**
     * Test-facing: signs in the user with these profile fields (gender "M"/"F", age like "20-29",
     * birthday "MM-DD"); every login waiting for a user then succeeds, as do later logins.
     */
    public static synchronized void setTestUser(String id, String nickname, String email, String gender,
            String age, String birthday) {
        Map<String, String> user = new LinkedHashMap<String, String>();
        user.put("id", id);
        user.put("nickname", nickname);
        user.put("email", email);
        user.put("gender", gender);
        user.put("age", age);
        user.put("birthday", birthday);
        testUser = user;
        for (PendingLogin login : pending) {
            getInstance().post(login, user);
        }
        pending.clear();
    }

    /** Test-facing: the user cancels: every waiting login fails, or, if none waits, the next one. */
    public static synchronized void cancelTestLogin() {
        if (pending.isEmpty()) {
            cancelNext = true;
        }
        for (PendingLogin login : pending) {
            getInstance().post(login, null);
        }
        pending.clear();
    }

    /** Test-facing: no user, no cancel, nothing waiting, no tokens. */
    public static synchronized void reset() {
        testUser = null;
        cancelNext = false;
        pending.clear();
        instance = null;
    }
}
