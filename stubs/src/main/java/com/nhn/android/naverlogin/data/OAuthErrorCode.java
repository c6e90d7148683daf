// Stand-in for the Naver login SDK's OAuthErrorCode: why the last login failed.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""),
    /**
     * Only two codes here; the Naver SDK's enum has many more.
     */
    USER_CANCEL("user_cancel");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
