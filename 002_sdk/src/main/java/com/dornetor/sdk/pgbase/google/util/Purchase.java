package com.dornetor.sdk.pgbase.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON the billing service gives.
 */
public class Purchase {

	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		// Kept verbatim. The signature was checked against these exact characters.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Missing keys read as "" or 0 rather than throwing. Only text that is not a JSON object
		// throws JSONException.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// The SKU is read from the JSON's productId.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
