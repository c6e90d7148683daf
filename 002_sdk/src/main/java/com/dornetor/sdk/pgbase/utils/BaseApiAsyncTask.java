package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.List;

/**
 * The <code>BaseApiAsyncTask</code> provides the base functions for API calls.
 */
public abstract class BaseApiAsyncTask extends
		AsyncTask<Void, Void, ApiException> {

	private static final String TAG = BaseApiAsyncTask.class.getSimpleName();
	
	protected static final String CLIENT = "YOUR_CLIENT_ID";

	protected static final String SECRET = "YOUR_CLIENT_SECRET";

	private Context mContext = null;

	public BaseApiAsyncTask(Context context) {

		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract String getApiURL();

	/**
	 * The hook can run the code before getParameters() and
	 * ApiUtils.callApi()
	 */
	protected void onPreInBackground() {
	}

	protected abstract List<Pair<String, String>> getParameters();

	protected abstract void onResponse(final String response) throws Exception;

	/**
	 * The code <code>AsyncTask.onPostExecute()</code> will run if the API call
	 * successfully.
	 */
	protected abstract void onSuccess();

	/**
	 * The code <code>AsyncTask.onPostExecute()</code> will run if the API call
	 * failure.
	 */
	protected abstract void onFailure(ApiException e);

	/**
	 * Runs on the worker thread in this order: the hook, the parameters, then the call. onResponse
	 * also runs here, so it must not touch views, and any non-API exception it throws becomes code
	 * 100. Returning null means success.
	 */
	@Override
	protected ApiException doInBackground(Void... params) {

		onPreInBackground();

		List<Pair<String, String>> param = getParameters();

		ApiException ex = null;
		try {
			final String responseString = ApiUtils.callApi(mContext,
					getApiURL(), param);
			onResponse(responseString);

			ex = null;
		} catch (ApiException e) {
			ex = e;
		} catch (Exception e) {

			ex = new ApiException(ApiException.CLIENT_EXCEPTION, e);
		}
		return ex;
	}

	/**
	 * The code will run <code>onSuccess()</code> or <code>onFailure()</code>
	 * when the API call completed.
	 */
	@Override
	protected void onPostExecute(ApiException ex) {
		// Runs on the main thread. Exceptions thrown by onSuccess or onFailure are logged and not
		// passed on.
		try {
			if (ex == null) {
				onSuccess();
			} else {
				if (LogUtils.isDebug()) {
					LogUtils.d(TAG, ApiUtils.getApiURL());
					LogUtils.d(TAG, "Call API(%1$s) Exception: %2$s",
							getApiURL(), LogUtils.getStackTrace(ex));
				}
				onFailure(ex);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
	}

	/**
	 * Joins the values with "|" and returns the MD5 of the result.
	 */
	protected String toSIG(String... values) {
		// For example, ("a", "b", "c") hashes "a|b|c". A null value is appended as "null", and no
		// values hash the empty string.
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				joined.append("|");

			joined.append(values[i]);
		}
		return CodeUtils.md5(joined.toString());
	}

}
