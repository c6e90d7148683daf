package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.util.Pair;

import java.util.List;

/**
 * As <code>BaseApiAsyncTask</code>, but posts to the full URL that getApiURL() returns, through
 * ApiUtils.callPartnerApi (no SDK headers).
 */
public abstract class BasePartnerApiAsyncTask extends BaseApiAsyncTask {

	public BasePartnerApiAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected ApiException doInBackground(Void... params) {

		// Runs on the background thread before the parameters are read.
		onPreInBackground();

		List<Pair<String, String>> param = getParameters();

		ApiException ex = null;
		try {
			final String responseString = ApiUtils.callPartnerApi(getContext(),
					getApiURL(), param);
			onResponse(responseString);

			ex = null;
		} catch (ApiException e) {
			ex = e;
		} catch (Exception e) {

			ex = new ApiException(ApiException.CLIENT_EXCEPTION, e);
		}
		// null means the call and onResponse both succeeded.
		return ex;
	}
}
