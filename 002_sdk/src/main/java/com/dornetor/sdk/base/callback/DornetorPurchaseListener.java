/*
 * Single-method callback interface that receives a DornetorPurchaseResult.
 */
package com.dornetor.sdk.base.callback;

public interface DornetorPurchaseListener {

	public void onResponse(DornetorPurchaseResult result);
}
