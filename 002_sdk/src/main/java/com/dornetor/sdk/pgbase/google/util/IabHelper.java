package com.dornetor.sdk.pgbase.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing client (billing API version 3, "inapp" items) on top of the Play billing service.
 * Listeners are called on the main thread. Every purchase that the billing service returns is
 * verified with the app's licence key (SHA1withRSA over the purchase data): one whose signature does
 * not verify is a failed purchase, and is left out of the inventory.
 */
public class IabHelper {

	private static final String TAG = "DornetorSDK_" + IabHelper.class.getSimpleName();

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	// Keys of the billing service's bundles and intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Sent with every service call. startSetup fails unless the service supports this version for
	 * "inapp" items.
	 */
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mBase64PublicKey;
	/**
	 * Every async listener is posted here, so it runs on the main thread whichever thread started
	 * the call.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set on connect and cleared on disconnect. Every call checks it first and reports
	 * BILLING_UNAVAILABLE while it is null.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Together with mPurchaseListener, this holds one pending purchase. A second launch replaces
	 * the first one's request code and listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param ctx the context the billing service is bound from
	 * @param base64PublicKey the app's licence key (base64 of its X.509 RSA public key), which every
	 *        purchase's signature is verified with
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is used so that the bound service holds no activity.
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	/**
	 * @return whether signature (base64) is the licence key's SHA1withRSA signature of purchaseData;
	 *         false when the key or the signature is missing or unreadable
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// A missing key or signature fails verification; it does not skip it.
		if (TextUtils.isEmpty(mBase64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			// The signature covers these exact bytes. The purchase data must be passed exactly as
			// received, not re-serialized.
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LogUtils.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. The listener gets the
	 * result once the service is connected, or at once when it can not be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		LogUtils.d(TAG, "Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LogUtils.d(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogUtils.d(TAG, "Billing service disconnected.");
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// This pins the bind to the Play Store package. bindService refuses implicit service
		// intents on newer Android.
		serviceIntent.setPackage("com.android.vending");
		// Only on this path is the listener called synchronously, on the caller's thread.
		// Otherwise it is called from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Queries the owned in-app items in a background thread; the listener gets the inventory on the
	 * main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The listener always gets an Inventory. It holds only the purchases verified before any
		// failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
		}
		String continueToken = null;
		// The owned items arrive in pages. Each page's purchases are added until the continuation
		// token is null or empty.
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList != null) {
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					// Without a signature list every item's signature is null, so every item fails
					// verification and is left out.
					if (!verifyPurchase(purchaseData, signatureList == null ? null : signatureList.get(i))) {
						LogUtils.e(TAG, "Signature of an owned purchase not verified, left out: " + purchaseData);
						continue;
					}
					Purchase purchase = new Purchase(purchaseData);
					LogUtils.d(TAG, "Sku is owned: " + purchase.getSku());
					inv.addPurchase(purchase);
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Gets the buy intent for an in-app item and starts it for result with requestCode; the result
	 * comes back through {@link #handleActivityResult(int, int, Intent)}.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service not connected."), null);
			return;
		}
		try {
			LogUtils.d(TAG, "Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// These are stored only once the buy intent is in hand. A send failure clears the
			// listener again, so handleActivityResult ignores that request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the result of the buy intent to the purchase listener.
	 *
	 * @return true when the result is the purchase flow's (its request code), false otherwise
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no purchase is pending, so the caller can handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener is called, so each purchase is reported once. A repeated
		// result for the same code returns false.
		mPurchaseListener = null;

		if (resultCode != Activity.RESULT_OK) {
			// A cancel that comes without data is reported as USER_CANCELED (1).
			int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
					: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed, result code " + resultCode), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// A success intent without RESPONSE_CODE counts as OK.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		if (purchaseData == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in purchase result."), null);
			return true;
		}
		// Verified before parsing, so an unverified purchase never reaches the listener as a
		// Purchase.
		if (!verifyPurchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE))) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed: " + purchaseData), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(purchaseData);
			LogUtils.d(TAG, "Purchase successful: " + purchase.getSku());
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Consumes the purchase in a background thread; the listener gets the result on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// mService is read on the worker thread. If the service disconnected after the
				// call, the result is BILLING_UNAVAILABLE.
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
				} else {
					try {
						// Consumes by purchase token. The token is "" when the purchase JSON had
						// no purchaseToken.
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						if (response == BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
						} else {
							result = new IabResult(response, "Error consuming sku " + purchase.getSku());
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}
}
