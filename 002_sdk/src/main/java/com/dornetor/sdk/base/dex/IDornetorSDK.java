/*
 * Declares the SDK's entry points in two parallel styles. One set of overloads takes an Activity
 * and an int request code. The other takes a Context and a listener that receives a
 * DornetorLoginResult or DornetorPurchaseResult. Optional extra data is passed as a JSONObject
 * through extra overloads instead of nullable parameters. The interface fixes no order of calls;
 * any required sequence, such as calling init first, is set by the implementing class.
 */
package com.dornetor.sdk.base.dex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dornetor.sdk.base.callback.DornetorLoginListener;
import com.dornetor.sdk.base.callback.DornetorPurchaseListener;

import org.json.JSONObject;

public interface IDornetorSDK {

	public void init(Activity activity);
	public void init(Context context);

	/**
	 * These overloads differ from their shorter forms only by the trailing or inserted JSONObject
	 * of extra information.
	 */
	public void login(Activity activity, int requestCode,  JSONObject extraInfo);
	public void login(Activity activity, int requestCode);
	public void login(Context context, DornetorLoginListener listener);
	public void login(Context context, JSONObject extraInfo, DornetorLoginListener listener);
	public void switchAccount(Activity activity, int requestCode);
	public void switchAccount(Context context, DornetorLoginListener listener);

	/**
	 * gsId identifies the item to buy. The Activity form returns through requestCode, the listener
	 * form through DornetorPurchaseListener.
	 */
	public void purchase(Activity activity, int requestCode, String gsId);
	public void purchaseWithExtraInfo(Activity activity, int requestCode, String gsId, JSONObject extraPurchaseInfo);
	public void purchase(Context context, String gsId, DornetorPurchaseListener listener);
	public void purchase(Context context, String gsId, JSONObject extraPurchaseInfo, DornetorPurchaseListener listener);

	/**
	 * Unlike the other purchase calls, here the caller supplies the user, credit, order and game
	 * identifiers directly.
	 */
	public void purchaseForEfun(Activity activity, int requestCode, String userId,
					String creditId, String gsId, String gameCode, String lsId, String orderId);

	public void CPAComplete(Activity activity, String gameServerCode);

	public void hidePGTools(Activity activity);
	public void releasePGTools(Activity activity);
	public void showPGTools(Activity activity);
	public void initPGTools(Activity activity);

	public void lineShare(Activity activity, String message, String lineNotInstalledMessage);
	public void logout(Context context);

	/**
	 * Returns an Intent instead of reporting through a listener or request code.
	 */
	public Intent checkVersion(Activity activity);
}
