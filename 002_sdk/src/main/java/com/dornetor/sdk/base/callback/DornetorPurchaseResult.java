/*
 * Carries a purchase outcome as a status, order details and a raw extra-info string, filled
 * through plain setters. getExtraInfoJson turns the extra-info string into a JSONObject only on
 * demand.
 */
package com.dornetor.sdk.base.callback;

import org.json.JSONObject;

public class DornetorPurchaseResult {

	public enum Status {
		SUCCESS,
		FAILURE
		;
	}

	private Status mStatus;

	private String mExtraInfo;

	/**
	 * Unset int fields read as 0, so a zero price cannot be told apart from a price that was never
	 * set.
	 */
	private int mPrice;
	private String mOrderId;
	private String mItemName;
	private String mCurrency;
	private int mVirtualLAmount;

	/**
	 * Parses mExtraInfo afresh on each call; a null or malformed string prints the exception and
	 * yields null instead of throwing.
	 */
	public JSONObject getExtraInfoJson() {

		JSONObject json = null;
		try {
			json = new JSONObject(mExtraInfo);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}

	public String getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.mExtraInfo = extraInfo;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		this.mPrice = price;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getItemName() {
		return mItemName;
	}

	public void setItemName(String itemName) {
		this.mItemName = itemName;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		this.mCurrency = currency;
	}

	public int getVirtualLAmount() {
		return mVirtualLAmount;
	}

	public void setVirtualLAmount(int virtualLAmount) {
		this.mVirtualLAmount = virtualLAmount;
	}

}
