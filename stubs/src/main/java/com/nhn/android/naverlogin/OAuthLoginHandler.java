// Stand-in for the Naver login SDK's OAuthLoginHandler: told on the main looper whether a login
// succeeded.
package com.nhn.android.naverlogin;

/**
 * A plain class here; the Naver SDK's extends Android's Handler.
 */
public abstract class OAuthLoginHandler {

    public abstract void run(boolean success);
}
