/*
 * Hosts the SDK's login, server-selection and payment screens in one fragment container, and
 * reports how they end back to the calling game. onCreate reads the "Page" extra and either shows
 * the first fragment or finishes the login at once. It then starts the third-party SDKs and GCM
 * registration, and the lifecycle callbacks forward to those libraries and start or stop location
 * updates. Fragments are swapped through toFragment and tagged by class simple name, which is how
 * onBackPressed and onActivityResult find them again. Login ends in myAuthFinish and purchase in
 * myFinish; each fires the static callback on DornetorSDK, sets the activity result and finishes.
 */
package com.dornetor.sdk.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dornetor.sdk.base.callback.DornetorLoginResult;
import com.dornetor.sdk.base.callback.DornetorPurchaseResult;
import com.dornetor.sdk.base.consts.Consts;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.fragment.auth.FacebookAuthFragment;
import com.dornetor.sdk.base.fragment.auth.GooglePlusAuthFragment;
import com.dornetor.sdk.base.fragment.auth.ProgressFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorLoginWebviewFragment;
import com.dornetor.sdk.base.fragment.payment.GooglePaymentFragment;
import com.dornetor.sdk.base.fragment.payment.WebViewPaymentFragment;
import com.dornetor.sdk.base.task.GoogleInAppIdTask;
import com.dornetor.sdk.base.task.PlayerTask;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.CodeUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DornetorSdkActivity extends FragmentActivity implements
		FragmentManager.OnBackStackChangedListener, LocationListener {
	/**
	 * Shared "DornetorSDK_" prefix lets all SDK log lines be filtered together.
	 */
	private static final String TAG = "DornetorSDK_"
			+ DornetorSdkActivity.class.getSimpleName();
	/**
	 * Tag for the progress fragment added by toProgressFragment.
	 */
	private static final String TAG_PROGRESS = "DornetorSDK_"
			+ ProgressFragment.class.getSimpleName();

	static final String EXTRA_WAY = "Way";
	static final String EXTRA_SERVER = "Server";
	/**
	 * Key of the intent extra whose value picks the first screen in onCreate; EXTRA_SERVER,
	 * EXTRA_PAGE_AUTH, EXTRA_PAGE_PAYMENT and EXTRA_PAGE_DIRECT_AUTH are the values it accepts.
	 */
	static final String EXTRA_PAGE = "Page";
	static final String EXTRA_PAGE_AUTH = "Auth";
	static final String EXTRA_PAGE_PAYMENT = "Payment";
	static final String EXTRA_PAGE_DIRECT_AUTH = "DirectAuth";

	/**
	 * Most recently attached fragment, set in onAttachFragment; onBackPressed branches on its type
	 * rather than on the back stack.
	 */
	private Fragment mCurFragment;

	/**
	 * Request code given to the Play services error dialog; the dialog's outcome returns to
	 * onActivityResult under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	GoogleCloudMessaging gcm;
	/**
	 * GCM registration ID; loaded from SDKUtils in onCreate and overwritten on a background thread
	 * by RegisterGcmIdTask.
	 */
	String regid;
	AtomicInteger msgId = new AtomicInteger();

	private LocationManager locationManager;
	private Location location;
	/**
	 * True only when GPS or network location was enabled at onCreate; gates requestLocationUpdates
	 * and removeUpdates, because locationManager is assigned only in that case.
	 */
	private boolean isLocationEnable = false;
	/**
	 * Starts as GPS and is replaced by getBestProvider when location is enabled.
	 */
	private String bestProvider = LocationManager.GPS_PROVIDER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout is looked up by name against the host package, so the resource ID comes from the
		// app that bundles this SDK.
		setContentView(getResources().getIdentifier(
				"dornetor_home", "layout", getPackageName()));
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT);
		// 接收GPS訊號
		LocationManager locStatus = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Either provider being on is enough to turn location tracking on.
		if (locStatus.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locStatus.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // 有GPS供應器
			Log.d(TAG, "gps available");
			isLocationEnable = true;
			locationServiceInitial();
		} else { // 沒有GPS供應器
			Log.d(TAG, "gps unavailable");
			isLocationEnable = false;
		}

		// Orientation is fixed by a build-time game constant, not by the device.
		if (GameConsts.IS_SCREEN_ORIENTATION_LANDSCAPE == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// A missing or unrecognised Page value falls through to the final else and finishes the
		// activity.
		String page = getIntent().getExtras().getString(EXTRA_PAGE);
		if (EXTRA_PAGE_AUTH.equals(page)) {
			SDKUtils.setHideWidget(this, false);

			// Login page URL is the API base plus a relative path ending in the game code; it is
			// saved through SDKUtils before the web fragment is created.
			String authURL = ApiUtils.getApiURL() + "../page/login/"
					+ GameConsts.GC + ".do";
			SDKUtils.saveLoginWebUrl(this, authURL);

			DornetorLoginWebviewFragment webLoginFm = new DornetorLoginWebviewFragment();
			toFragment(webLoginFm);

		} else if (EXTRA_PAGE_DIRECT_AUTH.equals(page)) {
			SDKUtils.setHideWidget(this, false);

			// A stored internal ID of "0" counts as no earlier login, so the user goes through the
			// web login again.
			if (SDKUtils.getLastLoginInternalID(this).equals("0")) { // Internal
																		// ID為空,走重新登入
				String authURL = ApiUtils.getApiURL() + "../page/login/"
						+ GameConsts.GC + ".do";
				SDKUtils.saveLoginWebUrl(this, authURL);

				DornetorLoginWebviewFragment webLoginFm = new DornetorLoginWebviewFragment();
				toFragment(webLoginFm);

			} else {

				// With a server list and a saved server code, PlayerTask runs for that server;
				// otherwise the login completes at once through DornetorSDK.loginFinish.
				if (GameConsts.HAS_SERVER_LIST
						&& !SDKUtils.getServerCode(this).equals("")) {
					// 去做PlayerTask
					PlayerTask playerTask = new PlayerTask(this,
							SDKUtils.getServerCode(this));
					playerTask.execute();

				} else {
					DornetorSDK.getInstance().loginFinish(this);
				}

			}
		} else if (EXTRA_SERVER.equals(page)) {
			String serverURL = ApiUtils.getApiURL() + "../page/server/"
					+ GameConsts.GC + ".do";
			SDKUtils.saveLoginWebUrl(this, serverURL);

			DornetorLoginWebviewFragment webLoginFm = new DornetorLoginWebviewFragment();
			toFragment(webLoginFm);

		} else if (EXTRA_PAGE_PAYMENT.equals(page)) {
			Fragment fragment = new WebViewPaymentFragment();
			// Payment fragment is kept off the back stack, so back handling is done in
			// onBackPressed.
			toFragment(fragment, false);

		} else {
			// Returning here skips all setup below, so none of the third-party services start for
			// an unrecognised page.
			finish();
			return;
		}
		// Both auth pages show the logo activity on top of this one, using the platform fade
		// animations looked up by name.
		if (EXTRA_PAGE_AUTH.equals(page)
				|| EXTRA_PAGE_DIRECT_AUTH.equals(page)) {
			Intent i = new Intent(this, DornetorLogoActivity.class);
			startActivity(i);
			overridePendingTransition(
					getResources().getIdentifier("fade_in", "anim", "android"),
					getResources().getIdentifier("fade_out", "anim", "android"));
		}

		// Configure providers
		Chartboost.startWithAppId(this, GameConsts.CB_APP_ID,
				GameConsts.CB_APP_KEY);
		// Chartboost is started with its app ID and key before its onCreate hook; its other
		// lifecycle hooks are forwarded in onStart, onResume, onPause, onStop and onDestroy.
		Chartboost.onCreate(this);

		// Key must be set before sendTracking reports the install.
		AppsFlyerLib.setAppsFlyerKey(GameConsts.APPSFLYER_UID);
		AppsFlyerLib.sendTracking(getApplicationContext());

		// In-app ID is fetched only while none is stored; a null or empty value starts
		// GoogleInAppIdTask.
		String googleInappId = SDKUtils.getGoogleInAppId(getApplicationContext());
		if (TextUtils.isEmpty(googleInappId)) {
			GoogleInAppIdTask googleInAppIdTask = new GoogleInAppIdTask(
					getApplicationContext());
			googleInAppIdTask.execute();
		}

		// gcm
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = SDKUtils.getRegId(this);
			LogUtils.d(TAG, "regid --> " + regid);
			// A null or empty stored ID starts background registration; a stored one is reused, so
			// registration runs again only until an ID has been saved.
			if (regid == null || regid.length() == 0) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

	}

	/**
	 * Picks the best enabled provider with default Criteria and stores its last known fix at once,
	 * so coordinates are saved before the first update arrives.
	 */
	private void locationServiceInitial() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); // 取得系統定位服務
		Criteria criteria = new Criteria(); // 資訊提供者選取標準
		bestProvider = locationManager.getBestProvider(criteria, true); // 選擇最符合標準的提供者
		Location location = locationManager.getLastKnownLocation(bestProvider);
		saveLocation(location);
	}

	/**
	 * Writes longitude and latitude through SDKUtils; a null location, such as no last known fix,
	 * leaves earlier saved values unchanged.
	 */
	private void saveLocation(Location location) { // 儲存定位資訊
		if (location != null) {
			double longitude = location.getLongitude(); // 取得經度
			double latitude = location.getLatitude(); // 取得緯度
			SDKUtils.saveLongitude(this, longitude);
			SDKUtils.saveLatitude(this, latitude);
		}
	}

	@Override
	public void onLocationChanged(Location location) { // 當地點改變時
		// Called for updates requested in onResume, at most every ten minutes or five metres.
		saveLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) { // 當GPS或網路定位功能關閉時
	}

	@Override
	public void onProviderEnabled(String provider) { // 當GPS或網路定位功能開啟
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { // 定位狀態改變
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		Chartboost.onStart(this);
		// A NullPointerException from the analytics or Flurry session start is swallowed, so
		// onStart still completes.
		try {
			EasyTracker.getInstance(getApplicationContext()).activityStart(this);
			FlurryAgent.onStartSession(this, GameConsts.FLURRY_KEY);
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		Chartboost.onStop(this);
		// Ends the sessions begun in onStart, with the same NullPointerException handling.
		try {
			EasyTracker.getInstance(getApplicationContext()).activityStop(this);
			FlurryAgent.onEndSession(this);
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		Chartboost.onPause(this);
		// PG tools are hidden on pause and shown again in onResume.
		DornetorSDK.getInstance().hidePGTools(this);
		// Stops updates while the activity is in the background; skipped when location is off,
		// since locationManager is then never set.
		if (isLocationEnable == true) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		Chartboost.onDestroy(this);
		// Static login flag is cleared whenever this activity is destroyed.
		DornetorSDK.IS_LOGIN = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		Chartboost.onResume(this);
		// Play services are checked again on every resume, which may show the error dialog or
		// finish the activity.
		checkPlayServices();
		DornetorSDK.getInstance().showPGTools(this);
		getSupportFragmentManager()
				.findFragmentByTag(ProgressFragment.class.getSimpleName());
		if (isLocationEnable == true) {
			// Registers this activity as listener with a 600000 ms minimum interval and a 5 m
			// minimum distance; removed again in onPause.
			locationManager.requestLocationUpdates(bestProvider, 600000, 5, this); // 服務提供者、更新頻率600000毫秒=10分鐘、最短距離、地點改變時呼叫物件
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Looked up before branching so the payment fragment gets every result, including the Play
		// services and 9001 ones.
		Fragment googleFragment = getSupportFragmentManager()
				.findFragmentByTag(GooglePaymentFragment.class.getSimpleName());

		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
			Fragment mGoogleLoginFragment = new GooglePlusAuthFragment();
			// Cancel shows a toast and clears GOOGLE_PLUS_ACCOUNT; OK puts that account into an
			// arguments bundle under "plus_account".
			switch (resultCode) {
			case Activity.RESULT_CANCELED: // 返回鍵後
				Toast.makeText(
						this,
						getString(getResources().getIdentifier(
								"dornetor_login_cancel", "string",
								getPackageName())), Toast.LENGTH_LONG).show();
				DornetorSDK.GOOGLE_PLUS_ACCOUNT = null;
				break;
			case Activity.RESULT_OK: // 確定
				Bundle args = new Bundle();
				args.putParcelable("plus_account",
						DornetorSDK.GOOGLE_PLUS_ACCOUNT);
				mGoogleLoginFragment.setArguments(args);
				break;
			}
		} else if (requestCode == 9001) {
			// Result code 9001 continues the Google+ login by running the token task of the
			// fragment found by its tag.
			GooglePlusAuthFragment gplusLoginfragment = (GooglePlusAuthFragment) getSupportFragmentManager()
					.findFragmentByTag(
							GooglePlusAuthFragment.class.getSimpleName());
			Toast.makeText(this, "下一步是叫fragment task", Toast.LENGTH_LONG).show();
			gplusLoginfragment.new GetGoogleTokenAsyncTask().execute();
		} else {
			// Other request codes go to the superclass, which passes them on to the fragments.
			super.onActivityResult(requestCode, resultCode, data);
		}

		if (googleFragment != null) {
			GooglePaymentFragment nowfragment = (GooglePaymentFragment) googleFragment;
			nowfragment.onActivityResult(this, requestCode, resultCode, data);
		}

	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		this.mCurFragment = fragment;
		super.onAttachFragment(fragment);
	}

	/**
	 * Returns the names of every account of type "com.google" on the device, or an empty array
	 * when there are none.
	 */
	public static String[] getAccountNames(Context context) {
		// 取得裝置內的所有 Google 帳號，包含個人帳號與公司帳號
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	/**
	 * Builds "(code) text", where getErrorText gets three string resource IDs, looked up by name,
	 * for unknown response, client exception and network error.
	 */
	public static String getApiErrorText(Context mCtx, ApiException e) {
		return "(" + e.getErrorCode()
				+ ") "
				+ e.getErrorText(mCtx,
						mCtx.getResources().getIdentifier(
								"dornetor_api_error_RESP_UNKNOWN",
								"string", mCtx.getPackageName()), mCtx
								.getResources().getIdentifier(
										"dornetor_api_error_CLIENT_EXCEPTION",
										"string", mCtx.getPackageName()), mCtx
										.getResources().getIdentifier(
												"dornetor_api_error_NETWORK_ERROR",
												"string", mCtx.getPackageName()));
	}


	/**
	 * Facebook login goes on the back stack via toFragment's default.
	 */
	public void toFacebookLoginFragment() {
		Fragment fragment = new FacebookAuthFragment();
		toFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		Fragment gplusLoginFragment = getSupportFragmentManager()
				.findFragmentByTag(GooglePlusAuthFragment.class.getSimpleName());
		Fragment webViewLoginFragment = getSupportFragmentManager()
				.findFragmentByTag(
						DornetorLoginWebviewFragment.class.getSimpleName());
		Fragment webViewPurchaseFragment = getSupportFragmentManager()
				.findFragmentByTag(
						WebViewPaymentFragment.class.getSimpleName());

		// While paying, back asks for confirmation: OK finishes the activity, Cancel only
		// dismisses the dialog.
		if (mCurFragment instanceof WebViewPaymentFragment) {
			if (webViewPurchaseFragment == null) {
				finish();
			} else if (webViewPurchaseFragment != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				AlertDialog ad = builder
						.setMessage(
								getString(getResources()
										.getIdentifier(
												"dornetor_check_user_leave_purchase",
												"string", getPackageName())))
						.setPositiveButton(
								getString(getResources().getIdentifier("ok",
										"string", "android")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
						.setNegativeButton(
								getString(getResources().getIdentifier(
										"cancel", "string", "android")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).create();
				ad.show();
			}
		} else if (mCurFragment instanceof DornetorLoginWebviewFragment) {
			if (webViewLoginFragment == null) {
				super.onBackPressed();
				finish();
			} else if (webViewLoginFragment != null) {
				if (DornetorLoginWebviewFragment.mWebView.canGoBack()) {
					DornetorLoginWebviewFragment.mWebView.goBack();
				} else {
					finish();
				}
			}
		} else if ((mCurFragment instanceof GooglePlusAuthFragment)) {
			if (gplusLoginFragment == null) {
				super.onBackPressed();
				finish();
			} else if (gplusLoginFragment != null) {
				DornetorLoginWebviewFragment webLoginFm = new DornetorLoginWebviewFragment();
				toFragment(webLoginFm);
			}
		} else {
			super.onBackPressed();
			finish();
		}
	}

	public void onBackStackChanged() {
	}

	/**
	 * Uses add rather than replace, so the current fragment stays underneath; being on the back
	 * stack, a back press or pop removes the progress view.
	 */
	public void toProgressFragment() {
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		trans.add(getResources().getIdentifier("container", "id",
				getPackageName()), new ProgressFragment(), TAG_PROGRESS);

		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		trans.addToBackStack(null);
		// commitAllowingStateLoss lets the transaction run even after state has been saved, at the
		// cost that it may be lost if the activity is recreated.
		trans.commitAllowingStateLoss();
	}

	/**
	 * Defaults to adding to the back stack with a fade transition.
	 */
	public void toFragment(Fragment fragment) {
		toFragment(fragment, true);
	}

	public void toFragment(Fragment fragment, boolean addToBackStack) {
		toFragment(fragment, addToBackStack, true);
	}

	public void toFragment(Fragment fragment, boolean addToBackStack,
			boolean transition) {
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		// Each fragment is tagged with its class simple name, which lets findFragmentByTag calls
		// elsewhere find it by class.
		trans.replace(getResources().getIdentifier("container", "id",
				getPackageName()), fragment, fragment.getClass()
				.getSimpleName());
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		if (addToBackStack) {
			trans.addToBackStack(null);
		}

		trans.commitAllowingStateLoss();
	}

	/**
	 * A null result object is replaced by a new one so the callback always gets a status; the
	 * callback is skipped when none is registered, but setResult and finish still run.
	 */
	public void myAuthFinish(Consts.State state, Intent i,
			DornetorLoginResult dornetorResult) {
		LogUtils.i(TAG, "Auth Finish");
		if (DornetorSDK.loginCallback != null) {
			if (dornetorResult == null) {
				dornetorResult = new DornetorLoginResult();
			}
			if (state.equals(Consts.State.Success)) {
				LogUtils.i(TAG, "Auth success");
				dornetorResult.setStatus(DornetorLoginResult.Status.SUCCESS);
			} else {
				LogUtils.i(TAG, "Auth failure");
				dornetorResult.setStatus(DornetorLoginResult.Status.FAILURE);
			}
			DornetorSDK.loginCallback.onResponse(dornetorResult);
		}
		// Activity result code is the state's integer value; the intent may be null.
		setResult(state.getValue(), i);
		finish();
	}

	public void myFinish(Consts.State state, PurchaseInfo purchaseInfo) {
		LogUtils.i(TAG, "Purchase Finish");
		Intent i = null;

		// Pay rate is stored as a string and parsed here; a non-numeric value throws
		// NumberFormatException before any callback fires.
		double rate = Double.parseDouble(SDKUtils.getPayRate(this));

		DornetorPurchaseResult result = new DornetorPurchaseResult();

		// On success the intent extras and the callback result carry the same price, order number,
		// item code, currency and virtual amount.
		if (Consts.State.Success.equals(state)) {
			LogUtils.d(TAG + "_myFinish", String.valueOf(purchaseInfo.getPrice()));
			DornetorTracker.getInstance().recordPurchase(purchaseInfo.getItemCode(), purchaseInfo.getPrice());

			// result state
			i = new Intent();
			// Price
			i.putExtra("Price", purchaseInfo.getPrice());
			// order id
			i.putExtra("OrderId", purchaseInfo.getOrderNo());
			// sku
			i.putExtra("ItemName", purchaseInfo.getItemCode());
			// Currency
			i.putExtra("Currency", "TWD");
			// VirtualAmount
			i.putExtra("VirtualAmount",
					(int) (purchaseInfo.getPrice() * rate));

			result.setPrice(purchaseInfo.getPrice());
			result.setOrderId(purchaseInfo.getOrderNo());
			result.setItemName(purchaseInfo.getItemCode());
			result.setCurrency("TWD");
			// Virtual amount is price times rate, truncated toward zero by the int cast: price 150
			// at rate 1.5 gives 225, and price 30 at rate 0.33 gives 9.9, stored as 9.
			result.setVirtualLAmount((int) (purchaseInfo.getPrice() * rate));
			result.setStatus(DornetorPurchaseResult.Status.SUCCESS);
		} else {
			// On failure no intent is built, so setResult below gets null data, and a toast shows
			// the platform "cancel" string.
			result.setStatus(DornetorPurchaseResult.Status.FAILURE);
			Toast.makeText(
					getApplicationContext(),
					getString(getResources().getIdentifier("cancel", "string",
							"android")), Toast.LENGTH_LONG).show();
		}

		if (DornetorSDK.purchaseCallback != null) {
			DornetorSDK.purchaseCallback.onResponse(result);
		}

		setResult(state.getValue(), i);

		// 結束Activity
		finish();
	}

	/**
	 * Returns true only when Play services report SUCCESS; a recoverable error shows the platform
	 * dialog, while any other error finishes the activity, and both return false.
	 */
	private boolean checkPlayServices() {
		// Check for Google Play services and show the localized Google Play
		// dialog for recoverable errors.

		// Google Play Services Availability
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers with GCM off the main thread, writing the activity's gcm and regid fields, and
	 * then posts the ID to the partner API.
	 */
	private class RegisterGcmIdTask extends
			AsyncTask<Void, Void, BaseResultVO> {
		Context mContext;

		public RegisterGcmIdTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected BaseResultVO doInBackground(Void... params) {
			String msg = "";
			try {
				// Obtained lazily in case onCreate did not set gcm.
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				// register is a blocking network call, which is why it runs in doInBackground.
				regid = gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + regid;

				sendRegistrationIdToBackend();
				// Save id
				SDKUtils.saveRegId(DornetorSdkActivity.this, regid);

			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
				Log.d(TAG, msg);
				// An IOException skips saving and the partner API call and returns null; no ID is
				// stored, so the next onCreate tries again.
				return null;
			}
			Log.d(TAG, msg);
			// Uses the ID just received from GCM and saved locally.
			return RegisterGcmGameResult(mContext,regid);
		}

		@Override
		protected void onPostExecute(BaseResultVO result) {
			// Result is null when registration or the partner API call failed.
			if (result != null) {
				LogUtils.d(TAG, "Code -> " + result.getCode());
			}


		}


	}

	private void registerInBackground() {
		RegisterGcmIdTask registerGcmIdTask = new RegisterGcmIdTask(this);
		registerGcmIdTask.execute();
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Posts the registration ID with a signature: the MD5 of the fields joined by "|", with the
	 * secret last. The secret goes only into the hash, never into the params; ApiException yields
	 * null.
	 */
	private static BaseResultVO RegisterGcmGameResult(Context activity,
			String registerId) {

		BaseResultVO result = null;
		
		String applyURL = "http://api.gamepush.example/m/gcmuser/v1/createUser";
		String client = GameConsts.GCM_TASK_CLIENT;
		String packagename = activity.getPackageName();
		String gamecode = GameConsts.GC;
		// Timestamp in milliseconds goes into both the signature and the params, so both must use
		// this one value.
		String timestamp = String.valueOf(System.currentTimeMillis());
		String secret = GameConsts.GCM_TASK_SECRET;

		
		// Field order and separators must match what the signature is checked against, e.g. client
		// "c", package "p", game "g", ID "r", time "t" give "c|p|g|r|t|" followed by the secret.
		String message_sig = client + "|" + packagename + "|" + gamecode + "|"
				+ registerId + "|" + timestamp + "|" + secret;		

		String sig = CodeUtils.md5(message_sig);

		String jsonString = null;
		try {
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(Pair.create("client", client));
			params.add(Pair.create("packagename", packagename));
			params.add(Pair.create("gamecode", gamecode));
			params.add(Pair.create("registerId", registerId));
			params.add(Pair.create("timestamp", timestamp));
			params.add(Pair.create("sig", sig));

			jsonString = ApiUtils.callPartnerApi(activity, applyURL, params);
			// Parses the response JSON into BaseResultVO; its code is logged in onPostExecute.
			result = BaseResultVO.fromJson(jsonString);
			Log.d(TAG, "Resp:" + jsonString);
		} catch (ApiException e) {
			e.printStackTrace();
			result = null;
		}

		return result;

	}
}
