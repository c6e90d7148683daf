/*
 * Single-method callback interface that receives a DornetorLoginResult.
 */
package com.dornetor.sdk.base.callback;

public interface DornetorLoginListener {

	public void onResponse(DornetorLoginResult result);
}
