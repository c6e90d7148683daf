package com.dornetor.sdk.base.pubspace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

/**
 * Handles an app link. The first two query parameters go to PubspaceService, in order, as game
 * code then campaign. It shows no UI and finishes at once.
 */
public class FakeActivity extends Activity{
	
	private static final String TAG = FakeActivity.class.getSimpleName();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        if (appLinkData == null) {
            finish();
            return;
        }
        int start = appLinkData.toString().indexOf("?");
        // Parameters are positional and taken as-is. For example, "?g1&c2" gives ["g1", "c2"], and
        // "?code=g1&c=c2" passes "code=g1" whole. With no "?", start is -1 and the check below
        // rejects it.
        String params = appLinkData.toString().substring(start + 1, appLinkData.toString().length());
        String[] result = params.split("&");
        // A link without both the game code and the campaign starts no download
        if (start == -1 || result.length < 2) {
            finish();
            return;
        }
        Log.d(TAG, "applink: " + result[0] + " " + result[1]);
        
        Intent intent = new Intent(this, PubspaceService.class);
        intent.putExtra("game_code", result[0]);
        intent.putExtra("campaign", result[1]);
        startService(intent);
        finish();
	}
}
