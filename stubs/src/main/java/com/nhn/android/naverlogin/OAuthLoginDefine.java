// Stand-in for the Naver login SDK's OAuthLoginDefine: its settings flags, kept as set.
package com.nhn.android.naverlogin;

public class OAuthLoginDefine {
    public static boolean DEVELOPER_VERSION = false;
}
