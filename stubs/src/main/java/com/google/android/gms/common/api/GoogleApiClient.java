// Stand-in for Google Play services' GoogleApiClient: a Google sign-in for one device account, with
// no network. An account is signed in only when a test or the start gives it a Person
// (setTestPerson). Connecting with that account's Person set connects; after a requested cancel
// (cancelTestLogin) the connection fails as CANCELED with no resolution; otherwise it waits until a
// later setTestPerson for the account or cancelTestLogin. The answer comes later on the main
// looper, as from Play services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private static final Map<String, Person> testPersons = new HashMap<String, Person>();
    private static boolean cancelNext;
    private static final List<GoogleApiClient> pending = new ArrayList<GoogleApiClient>();

    private final String accountName;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private String accountName;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /** The stand-in signs in alike whatever APIs and scopes are added. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            // Builds even with no API added, unlike Play services, which rejects that.
            return new GoogleApiClient(accountName, connectionCallbacks, failedListeners);
        }
    }

    private GoogleApiClient(String accountName, List<ConnectionCallbacks> connectionCallbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.accountName = accountName;
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** The account this client signs in with (the stand-in's link for Plus.AccountApi). */
    public String getAccountName() {
        return accountName;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Starts connecting; does nothing while connecting or connected. */
    public void connect() {
        synchronized (this) {
            if (connecting || connected) {
                return;
            }
            connecting = true;
        }
        synchronized (GoogleApiClient.class) {
            if (cancelNext) {
                cancelNext = false;
                post(false);
            } else if (testPersons.containsKey(accountName)) {
                post(true);
            } else {
                pending.add(this);
            }
        }
    }

    public void disconnect() {
        synchronized (GoogleApiClient.class) {
            pending.remove(this);
        }
        synchronized (this) {
            connecting = false;
            connected = false;
        }
    }

    /** Answers this client's connect on the main looper: connected, or failed as cancelled. */
    private void post(final boolean signedIn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = signedIn;
                }
                if (signedIn) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.CANCELED, null);
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Test-facing: signs in the device account accountName as person (null signs it out); every
     * connect waiting for that account then connects, as do later ones.
     */
    public static synchronized void setTestPerson(String accountName, Person person) {
        if (person == null) {
            testPersons.remove(accountName);
            return;
        }
        testPersons.put(accountName, person);
        for (Iterator<GoogleApiClient> it = pending.iterator(); it.hasNext();) {
            GoogleApiClient client = it.next();
            if (accountName.equals(client.accountName)) {
                it.remove();
                client.post(true);
            }
        }
    }

    /** The Person signed in on the account, or null (read by Plus.PeopleApi and GoogleAuthUtil). */
    public static synchronized Person getTestPerson(String accountName) {
        return testPersons.get(accountName);
    }

    /** Test-facing: the user cancels: every waiting connect fails, or, if none waits, the next one. */
    public static synchronized void cancelTestLogin() {
        if (pending.isEmpty()) {
            cancelNext = true;
        }
        for (GoogleApiClient client : pending) {
            client.post(false);
        }
        pending.clear();
    }

    /** Test-facing: no account signed in, no cancel, nothing waiting. */
    public static synchronized void reset() {
        testPersons.clear();
        cancelNext = false;
        pending.clear();
    }
}
