// Stand-in for Google Play services' GoogleAuthUtil: the OAuth token of a signed-in account
// (GoogleApiClient.setTestPerson) is computed from the app, the account and the scope, with no
// network; an account that is not signed in gets none.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Never throws UserRecoverableAuthException, unlike Play services.
        if (GoogleApiClient.getTestPerson(accountName) == null) {
            throw new GoogleAuthException("BadAuthentication");
        }
        String key = "google|" + context.getPackageName() + "|" + accountName + "|" + scope;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
