// Stand-in for Google Play services' Plus: the Google+ API and login scope a GoogleApiClient is
// built with, and the people and account calls on a connected client, answered from the Person
// signed in on the client's account (GoogleApiClient.setTestPerson).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        /** Nothing to load: the stand-in keeps no circles. */
        public void loadVisible(GoogleApiClient client, String pageToken) {
        }

        /** The client's signed-in Person, or null when it is not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.getTestPerson(client.getAccountName()) : null;
        }
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
