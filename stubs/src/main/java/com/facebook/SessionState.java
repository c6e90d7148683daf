// Stand-in for the Facebook Android SDK's SessionState: the states a stand-in Session goes through.
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
