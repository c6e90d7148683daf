/*
 * Stand-in for Google Play's in-app billing service (what Google Play serves for the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending) and for its
 * buy screen. It keeps the owned in-app purchases in memory, per sku, until they are consumed.
 * A buy intent it hands out stays unpaid: its result is RESULT_CANCELED with RESPONSE_CODE 1
 * (user canceled) until a test's own call, payPending(), pays it; then the result carries the new
 * purchase's INAPP_PURCHASE_DATA and the purchase is owned. As Google Play does, it signs the data of
 * the purchases that a test paid (SHA1withRSA, with the private half of the stand-ins' fixed RSA key
 * pair; PlatformServer.DEFAULT_BILLING_KEY is the public half, which the SDK verifies with).
 * State is per process (one Play store per device): reset() clears it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingServiceStandIn extends Service {

	/** The action the billing service is bound with. */
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	/** Google Play's package, which serves the billing service. */
	public static final String PACKAGE = "com.android.vending";
	/** Action of the buy screen intent inside the BUY_INTENT PendingIntent. */
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	/** Extras of the buy screen intent. */
	public static final String EXTRA_PACKAGE_NAME = "packageName";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Base64 of the PKCS#8 encoding of the stand-ins' RSA private key. */
	private static final String PRIVATE_KEY = "MIICzhEHSAQTKoqpkbwC0x6IKPWRETRHImQwtnCjRpTQHvQDHQiD94QmHcK/VytLhtcpaGfLxSh/0QJZKmBnH0kV"
			+ "CtNiSazdQbYYcSb7YRZ2XYGEba2F+lQWJBzhNWn637IYGGQOvFNBhxIwrDn4a1ibngL26L7NxBEPhi5BRl41qWkM"
			+ "7egIgGflePv/4bnw4VcIh6VG66+Ruvwpfwsb1uow2OGRLcITYLWEkXZ9wfioEBQ/xA+ivRRn3pvqAPR7gGeNEsaM"
			+ "f/HRNBRF6CGpqguOSCNkgUjJMw8vtYCTKLhF8N72NQc3YjVDtZrGTF5HmPH3Zmq+j+9MJHr5xYwCBRLNk58XYHET"
			+ "+lWstwkHVlRpKGOrwth+R0RdTpWd/rxGPTD7eaYxKf0DNx/aqYKQET7qL6X9Tdb8aFeGLrClTk1Ow3Q/UTTxrmsp"
			+ "dvaT+PrzYDMB2yRo7ojXiMcOo0TrebjS3zoaM4aWz9LWg/gTR9UTSUFSrqa9+YMr26gf//+O1i6xKq8QmccBOkAS"
			+ "zUB8ozNZ9ndePAXBDV2mz3fLPPnJY00iX4eZ5RavYSN0zh0LfuvASlUukUk2+OlVkk3VRsyy0aVv4vPPrneHWFJe"
			+ "qtkYX7xLZfHqhjRPgcofU6Reaz1BZ32iqiAPj+5dSwrqpPE7oP61WiUPeeOGGsfwncVk8S1EMyeu3KZGrgM9lkBU"
			+ "x1buFm3Y/ZA0pqnO75mjOUYxsFv9Dfd3pRLlrGDHsrozPCOInxJ53XRCOB9XeyHEwSPlszcsgOUCw0liBPjJ2Hfb"
			+ "SUOBIMgss/D6uiAdWpNZM4iblMk5UFiVyZEByvkq5k/IlFiscSLq+B==";

	/** sku -> purchase JSON of the owned purchase. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();
	private static final List<String> sConsumedSkus = new ArrayList<String>();
	private static int sOrderCount;

	// the last buy intent handed out
	private static String sPendingPackage;
	private static String sPendingSku;
	private static String sPendingPayload;
	private static String sPendingPurchase;

	/** The intent the billing service is bound with (action ACTION_BIND, package PACKAGE). */
	public static Intent bindIntent() {
		return new Intent(ACTION_BIND).setPackage(PACKAGE);
	}

	/** The component this stand-in takes: this class in Google Play's package. */
	public static ComponentName componentName() {
		return new ComponentName(PACKAGE, BillingServiceStandIn.class.getName());
	}

	/** The billing binder; buy intents are created with this service's context. */
	@Override
	public IBinder onBind(Intent intent) {
		return new Billing();
	}

	/** Sku of the last buy intent handed out, or null when none was. */
	public static synchronized String getPendingSku() {
		return sPendingSku;
	}

	/** Developer payload of the last buy intent handed out, or null when none was. */
	public static synchronized String getPendingPayload() {
		return sPendingPayload;
	}

	/**
	 * Pays the last buy intent handed out: makes its purchase (purchaseState 0) and owns it until
	 * consumed. Paying it again changes nothing.
	 *
	 * @return the purchase JSON
	 * @throws IllegalStateException when no buy intent was handed out
	 */
	public static synchronized String payPending() {
		if (sPendingSku == null) {
			throw new IllegalStateException("No buy intent to pay");
		}
		if (sPendingPurchase == null) {
			sPendingPurchase = newPurchase(sPendingPackage, sPendingSku, sPendingPayload);
			sOwned.put(sPendingSku, sPendingPurchase);
		}
		return sPendingPurchase;
	}

	/** Result code the buy screen of the last buy intent answers: RESULT_OK once paid, else RESULT_CANCELED. */
	public static synchronized int getBuyResultCode() {
		return sPendingPurchase != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	/**
	 * Result data the buy screen of the last buy intent answers: RESPONSE_CODE 0 and
	 * INAPP_PURCHASE_DATA once paid, else RESPONSE_CODE 1 (user canceled).
	 */
	public static synchronized Intent getBuyResultData() {
		Intent data = new Intent();
		if (sPendingPurchase != null) {
			data.putExtra("RESPONSE_CODE", RESULT_OK);
			data.putExtra("INAPP_PURCHASE_DATA", sPendingPurchase);
			data.putExtra("INAPP_DATA_SIGNATURE", signature(sPendingPurchase));
		} else {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		return data;
	}

	/**
	 * Makes the app packageName own a paid purchase of sku, as one left unconsumed earlier.
	 *
	 * @return the purchase JSON
	 */
	public static synchronized String seedOwned(String packageName, String sku, String developerPayload) {
		String purchase = newPurchase(packageName, sku, developerPayload);
		sOwned.put(sku, purchase);
		return purchase;
	}

	/** Whether a purchase of sku is owned (paid and not yet consumed). */
	public static synchronized boolean isOwned(String sku) {
		return sOwned.containsKey(sku);
	}

	/** Skus of the purchases consumed so far, in order. */
	public static synchronized List<String> getConsumedSkus() {
		return new ArrayList<String>(sConsumedSkus);
	}

	/** Forgets all purchases and the pending buy intent. */
	public static synchronized void reset() {
		sOwned.clear();
		sConsumedSkus.clear();
		sOrderCount = 0;
		sPendingPackage = null;
		sPendingSku = null;
		sPendingPayload = null;
		sPendingPurchase = null;
	}

	/** Google Play's signature of the purchase data: base64 of its SHA1withRSA signature. */
	public static String signature(String purchaseData) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sig.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String newPurchase(String packageName, String sku, String developerPayload) {
		sOrderCount++;
		String orderId = String.format(Locale.US, "GPA.0000-0000-0000-%05d", sOrderCount);
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", orderId);
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", developerPayload == null ? "" : developerPayload);
			o.put("purchaseToken", sha1Hex(orderId + ":" + packageName + ":" + sku));
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String field(String purchase, String name) {
		try {
			return new JSONObject(purchase).optString(name);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private class Billing extends IInAppBillingService.Stub {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			synchronized (BillingServiceStandIn.class) {
				String owned = sOwned.get(sku);
				if (owned != null && packageName.equals(field(owned, "packageName"))) {
					bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
					return bundle;
				}
				sPendingPackage = packageName;
				sPendingSku = sku;
				sPendingPayload = developerPayload;
				sPendingPurchase = null;
			}
			Intent buy = new Intent(ACTION_BUY).setPackage(PACKAGE);
			buy.putExtra(EXTRA_PACKAGE_NAME, packageName);
			buy.putExtra(EXTRA_SKU, sku);
			buy.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
			PendingIntent pendingIntent = PendingIntent.getActivity(BillingServiceStandIn.this, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putParcelable("BUY_INTENT", pendingIntent);
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Unlike Google Play, this ignores type and continuationToken, and the answer has no
			// INAPP_PURCHASE_ITEM_LIST.
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (BillingServiceStandIn.class) {
				for (String purchase : sOwned.values()) {
					if (packageName.equals(field(purchase, "packageName"))) {
						data.add(purchase);
						signatures.add(signature(purchase));
					}
				}
			}
			// all owned items fit in one answer: no INAPP_CONTINUATION_TOKEN
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingServiceStandIn.class) {
				for (Iterator<Map.Entry<String, String>> it = sOwned.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> e = it.next();
					if (packageName.equals(field(e.getValue(), "packageName"))
							&& purchaseToken.equals(field(e.getValue(), "purchaseToken"))) {
						it.remove();
						sConsumedSkus.add(e.getKey());
						return RESULT_OK;
					}
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	}
}
