// Stand-in for the Facebook Android SDK's Session: a Facebook sign-in with no network. A user is
// signed in only when a test or the start sets one (setTestUser). Opening a session with a user set
// opens it for that user, with an access token computed from the user and the app; after a
// requested cancel (cancelTestLogin) it ends as cancelled; otherwise it waits until a later
// setTestUser or cancelTestLogin. The answer comes later on the main looper, as from Facebook.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    private static Session activeSession;
    private static JSONObject testUser;
    private static boolean cancelNext;
    private static final List<Session> pending = new ArrayList<Session>();

    private final Context context;
    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    private List<String> permissions = new ArrayList<String>();
    private JSONObject user;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }
    }

    Session(Context context) {
        this.context = context;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Makes a new active session and opens it for reading (allowLoginUI is not looked at). */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(fragment).setCallback(callback).setPermissions(permissions));
        return session;
    }

    public void openForRead(OpenRequest request) {
        synchronized (this) {
            callback = request.callback;
            permissions = request.permissions;
            state = SessionState.OPENING;
        }
        synchronized (Session.class) {
            if (cancelNext) {
                cancelNext = false;
                post(null);
            } else if (testUser != null) {
                post(testUser);
            } else {
                pending.add(this);
            }
        }
    }

    public synchronized boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public synchronized boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * Calls no status callback and clears no cached token, unlike the SDK.
     */
    public void closeAndClearTokenInformation() {
        synchronized (Session.class) {
            pending.remove(this);
        }
        synchronized (this) {
            // A session already closed also ends as CLOSED_LOGIN_FAILED here; the SDK leaves a
            // closed session's state as it is.
            state = state == SessionState.OPENED ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
            user = null;
            accessToken = null;
        }
    }

    /** The signed-in user's Graph data that the granted permissions allow, or null when not opened. */
    synchronized JSONObject me() {
        if (state != SessionState.OPENED) {
            return null;
        }
        try {
            JSONObject me = new JSONObject(user.toString());
            if (!permissions.contains("email")) {
                me.remove("email");
            }
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers this session's open on the main looper: opened for the user, or cancelled when null. */
    private void post(final JSONObject signedIn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SessionState newState;
                synchronized (Session.this) {
                    if (state != SessionState.OPENING) {
                        return;
                    }
                    if (signedIn != null) {
                        user = signedIn;
                        String key = "facebook|" + context.getPackageName() + "|" + signedIn.optString("id");
                        // A fixed token for each app and user id, unlike the SDK's token, which
                        // Facebook issues.
                        accessToken = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
                        state = SessionState.OPENED;
                    } else {
                        state = SessionState.CLOSED_LOGIN_FAILED;
                    }
                    newState = state;
                }
                if (callback != null) {
                    callback.call(Session.this, newState,
                            signedIn == null ? new Exception("Log in cancelled by the user") : null);
                }
            }
        });
    }

    /**
     * Test-facing: signs in the user with these Graph fields (gender "male"/"female"); every open
     * waiting for a user then opens for it, as do later opens.
     */
    public static synchronized void setTestUser(String id, String name, String email, String gender) {
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            user.put("name", name);
            user.put("email", email);
            user.put("gender", gender);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        testUser = user;
        for (Session session : pending) {
            session.post(user);
        }
        pending.clear();
    }

    /** Test-facing: the user cancels: every waiting open ends cancelled, or, if none waits, the next one. */
    public static synchronized void cancelTestLogin() {
        if (pending.isEmpty()) {
            cancelNext = true;
        }
        for (Session session : pending) {
            session.post(null);
        }
        pending.clear();
    }

    /** Test-facing: no user, no cancel, nothing waiting, no active session. */
    public static synchronized void reset() {
        testUser = null;
        cancelNext = false;
        pending.clear();
        activeSession = null;
    }
}
