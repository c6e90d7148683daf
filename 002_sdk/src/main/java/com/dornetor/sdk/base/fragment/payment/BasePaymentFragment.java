package com.dornetor.sdk.base.fragment.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;

/**
 * A payment fragment holds one PurchaseInfo: the one its arguments carry (made by
 * makePurchaseBundle), else a new one kept for later calls.
 */
public class BasePaymentFragment extends Fragment {

	private static final String ARG_PURCHASE_INFO = "PurchaseInfo";

	private PurchaseInfo mPurchaseInfo;

	/**
	 * Resolved once and then kept, so later calls return the same object even if the arguments
	 * change. With no arguments, or no entry in them, a new empty PurchaseInfo is made.
	 */
	public PurchaseInfo getPurchaseInfo() {
		if (mPurchaseInfo == null) {
			Bundle args = getArguments();
			if (args != null) {
				mPurchaseInfo = (PurchaseInfo) args.getSerializable(ARG_PURCHASE_INFO);
			}
			if (mPurchaseInfo == null) {
				mPurchaseInfo = new PurchaseInfo();
			}
		}
		return mPurchaseInfo;
	}

	/**
	 * @return arguments that hand the purchase info to the next payment fragment
	 */
	public Bundle makePurchaseBundle(PurchaseInfo purchaseInfo) {
		// Stored under the same key that getPurchaseInfo reads. The receiving fragment gets the
		// object back through the Bundle.
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_PURCHASE_INFO, purchaseInfo);
		return bundle;
	}
}
