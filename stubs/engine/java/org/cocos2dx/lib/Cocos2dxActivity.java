// Stand-in for the Cocos2d-x engine's Java part: Cocos2dxActivity, the game activity's base.
// A plain Activity; onCreate and the other lifecycle calls pass through to it.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
