// Stand-in for the Cocos2d-x engine's Java part: PlatformHelper, which holds the game's
// PlatformSdk and forwards the activity's lifecycle to it.
package org.cocos2dx.lib;

import android.content.Intent;

import com.obvifen.platform.PlatformSdk;

public class PlatformHelper {
    private static PlatformSdk sPlatformSdk;

    public static void init(PlatformSdk platformSdk) {
        sPlatformSdk = platformSdk;
    }

    public static void onResume() {
        sPlatformSdk.onResume();
    }

    public static void onPause() {
        sPlatformSdk.onPause();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        sPlatformSdk.onActivityResult(requestCode, resultCode, data);
    }
}
