// Stand-in for the Facebook Android SDK's Request, for the "me" request only: it answers later on
// the main looper with the session's signed-in user (no network), or no user when the session is
// not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;
    private String version;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * No network call, unlike the SDK; the user comes from the session's own data.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = session == null ? null : session.me();
                GraphUser user = me == null ? null : new GraphUser(me);
                if (callback != null) {
                    callback.onCompleted(user, new Response(user));
                }
            }
        });
    }
}
