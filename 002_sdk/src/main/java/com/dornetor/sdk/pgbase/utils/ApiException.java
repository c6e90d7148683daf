package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * A failed API call. Codes as ApiUtils sets them: 100 client exception, 200 HTTP status other than
 * 200, 300 network error; any other code is the server's own.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The client and network codes get fixed local strings in getErrorText(Context, ...). The
	 * status code 200 has no constant here.
	 */
	public static final int CLIENT_EXCEPTION = 100;
	public static final int NETWORK_ERROR = 300;

	private final int mErrorCode;

	public ApiException(int code, String message) {
		super(message);
		mErrorCode = code;
	}

	/**
	 * When built from a cause, the message is the cause's toString, or null when the cause is
	 * null.
	 */
	public ApiException(int code, Throwable cause) {
		super(cause);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorText() {
		return getMessage();
	}

	/**
	 * @return the network-error string for 300, the client-exception string for 100, else the
	 *         message, or the unknown string when there is no message
	 */
	public String getErrorText(Context context, int unknownRes, int clientRes, int networkRes) {
		// Codes 300 and 100 always show the local string, even when there is a message. Any other
		// code shows its message, e.g. 555 with "refused" gives "refused".
		if (mErrorCode == NETWORK_ERROR) {
			return context.getString(networkRes);
		}
		if (mErrorCode == CLIENT_EXCEPTION) {
			return context.getString(clientRes);
		}
		String message = getMessage();
		if (TextUtils.isEmpty(message)) {
			return context.getString(unknownRes);
		}
		return message;
	}
}
