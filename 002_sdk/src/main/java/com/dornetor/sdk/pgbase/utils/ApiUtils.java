/*
 * Builds the server base URL from a region URL, a country code and an API version held in static
 * fields, and posts form parameters through HttpUtils. Network failures and non-200 replies come
 * back as ApiException. callApi attaches the device, app, screen, network and location headers
 * that getHeaders builds, while callPartnerApi posts to a full URL from the caller with no extra
 * headers. The URL setters share state, so the order of the calls decides the final base URL.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The <code>ApiUtils</code> helps you communicate with server.
 */
public class ApiUtils {

	private static final String TAG = ApiUtils.class.getSimpleName();

	private static String REGION_URL;
	private static String COUNTRY_CODE;
	private static String API_URL;
	private static String API_VERSION;

	/**
	 * Set once when the class loads, so every request from the same process carries the same
	 * x-session-id.
	 */
	private static final long SESSION_ID = System.currentTimeMillis();

	public static void setCountryCode(String countryCode) {
		COUNTRY_CODE = countryCode;
		// Rebuilds API_URL without a version segment, so calling this after setApiVersion drops
		// the version; a part not set yet is joined in as the text "null".
		API_URL = REGION_URL + COUNTRY_CODE + "/";
	}

	public static void setRegionURL(String url) {
		REGION_URL = url;
		API_URL = REGION_URL + COUNTRY_CODE + "/";
	}

	public static void setApiVersion(String ver) {

		API_VERSION = ver;
		// For example, region "a/", country "tw" and version "v2" give "a/tw/v2/"; calling this
		// setter last keeps all three parts.
		API_URL = REGION_URL + COUNTRY_CODE + "/" + API_VERSION + "/";

	}

	public static void setApiURL(String url) {
		// Replaces the composed URL outright, and any later call to the three setters above
		// replaces it again.
		API_URL = url;
	}

	public static String getApiURL() {
		return API_URL;
	}

	/**
	 * Using this method to do an API call which no need to sign (MD5) out the
	 * parameters.
	 * 
	 */
	public static String callApi(Context context, String props,
			List<Pair<String, String>> parameters) throws ApiException {

		try {
			// An exception while building the headers is caught below and wrapped as
			// CLIENT_EXCEPTION.
			List<Pair<String, String>> headers = getHeaders(context);

			if (LogUtils.isDebug() && parameters != null)
				for (Pair<String, String> item : parameters) {
				}

			HttpResponse resp = null;
			try {
				// props is appended to the base URL, so base "a/tw/" with props "login" posts to
				// "a/tw/login". doRawPost either returns a response or throws, so resp is set by
				// the time the status is read.
				resp = HttpUtils.doRawPost(API_URL + props, headers, parameters);
			} catch (Exception e) {
				throw new ApiException(ApiException.NETWORK_ERROR, e);
			}
			int statusCode = resp.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				return HttpUtils.entityToString(resp.getEntity());
			} else {
				// Any status other than 200 becomes an ApiException with a fixed message, and the
				// body is not read.
				throw new ApiException(200,
						"\u4f3a\u670d\u5668\u7570\u5e38, \u8acb\u7a0d\u5f8c\u518d\u8a66");
			}
		} catch (ApiException e) {
			// ApiExceptions raised above pass through unchanged; other failures, such as an I/O
			// error while reading the body, are wrapped as CLIENT_EXCEPTION.
			throw e;
		} catch (Exception e) {
			throw new ApiException(ApiException.CLIENT_EXCEPTION,
					"\u7db2\u8def\u767c\u751f\u554f\u984c, \u8acb\u6aa2\u67e5\u7db2\u8def\u9023\u7dda\u5f8c\u518d\u8a66");
		}
	}


	public static String callPartnerApi(Context context, String api_url,
			List<Pair<String, String>> parameters) throws ApiException {
		try {

			if (LogUtils.isDebug() && parameters != null)
				for (Pair<String, String> item : parameters) {
				}

			HttpResponse resp = null;
			try {
				// The two-argument doRawPost sends no custom headers, so none of the getHeaders
				// values reach this URL.
				resp = HttpUtils.doRawPost(api_url, parameters);
			} catch (Exception e) {
				throw new ApiException(ApiException.NETWORK_ERROR, e);
			}
			int statusCode = resp.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				return HttpUtils.entityToString(resp.getEntity());
			} else {
				throw new ApiException(200,
						"\u4f3a\u670d\u5668\u7570\u5e38, \u8acb\u7a0d\u5f8c\u518d\u8a66");
			}
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ApiException(ApiException.CLIENT_EXCEPTION,
					"\u7db2\u8def\u767c\u751f\u554f\u984c, \u8acb\u6aa2\u67e5\u7db2\u8def\u9023\u7dda\u5f8c\u518d\u8a66");
		}
	}
	
	/**
	 * Get HTTP headers.
	 * 
	 * @param mContext
	 *            Parent's Context
	 * @return List<Pair<String, String>> the headers.
	 */
	public static List<Pair<String, String>> getHeaders(Context mContext) {

		DisplayMetrics mDisplay = mContext.getResources().getDisplayMetrics();

		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		headers.add(Pair.create("x-os", "Android"));
		headers.add(Pair.create("x-packagename",
				mContext.getPackageName()));
		headers.add(Pair.create("x-locale", Locale.getDefault().toString()));
		headers.add(Pair.create("x-game-code",
				SDKUtils.getGameCode(mContext)));
		String referer = SDKUtils.getReferer(mContext);
		headers.add(Pair.create("x-referer", referer));
		String appId = SDKUtils.getAppId(mContext);
		// x-app-id is the only header left out when its value is empty; every other header is
		// added whatever the helpers return.
		if (!TextUtils.isEmpty(appId)) {
			headers.add(Pair.create("x-app-id", appId));
		}
		headers.add(Pair.create("x-channel", "Google"));
		headers.add(Pair.create("x-auth-token",
				SDKUtils.getAccessKey(mContext)));
		headers.add(Pair.create("x-device-id",
				SysUtils.getAndroidId(mContext)));
		headers.add(Pair.create("x-session-id", String.valueOf(SESSION_ID)));
		headers.add(Pair.create("x-versioncode",
				String.valueOf(SysUtils.getVersionCode(mContext))));
		headers.add(Pair.create("x-versionname",
				SysUtils.getVersionName(mContext)));
		headers.add(Pair.create("x-mccmnc",
				SysUtils.getMccMnc(mContext)));
		headers.add(Pair.create("x-google-ad-id",
				SDKUtils.getGoogleAdId(mContext)));


		headers.add(Pair.create("x-build-board", Build.BOARD));
		headers.add(Pair.create("x-build-bootloader",
				Build.BOOTLOADER));
		headers.add(Pair.create("x-build-brand", Build.BRAND));
		headers.add(Pair
				.create("x-build-cpu-abi", Build.CPU_ABI));
		headers.add(Pair.create("x-build-cpu-abi2",
				Build.CPU_ABI2));
		headers.add(Pair
				.create("x-build-device", Build.DEVICE));
		headers.add(Pair.create("x-build-display",
				Build.DISPLAY));
		headers.add(Pair.create("x-build-fingerprint",
				Build.FINGERPRINT));
		headers.add(Pair.create("x-build-host", Build.HOST));
		headers.add(Pair.create("x-build-id", Build.ID));
		headers.add(Pair.create("x-build-manufacturer",
				Build.MANUFACTURER));
		headers.add(Pair.create("x-build-model", Build.MODEL));
		headers.add(Pair.create("x-build-product",
				Build.PRODUCT));
		headers.add(Pair.create("x-build-tags", Build.TAGS));
		headers.add(Pair.create("x-build-type", Build.TYPE));
		headers.add(Pair.create("x-build-user", Build.USER));
		headers.add(Pair.create("x-version-incremental", Build.VERSION.INCREMENTAL));
		headers.add(Pair.create("x-version-release",
				Build.VERSION.RELEASE));
		headers.add(Pair.create("x-version-sdk",
				String.valueOf(Build.VERSION.SDK_INT)));
		headers.add(Pair.create("x-density",
				String.valueOf(mDisplay.density)));
		headers.add(Pair.create("x-heightpixels",
				String.valueOf(mDisplay.heightPixels)));
		headers.add(Pair.create("x-widthpixels",
				String.valueOf(mDisplay.widthPixels)));
		headers.add(Pair.create("x-xdpi", String.valueOf(mDisplay.xdpi)));
		headers.add(Pair.create("x-ydpi", String.valueOf(mDisplay.ydpi)));
		headers.add(Pair.create("x-screenlayout-size",
				String.valueOf(SysUtils.getLayout(mContext))));
		headers.add(Pair.create("x-imei", SysUtils.getIMEI(mContext)));
		// The SDK version name and code are fixed strings here, not read from the build.
		headers.add(Pair.create("x-sdk-version", "v2.0"));
		headers.add(Pair.create("x-sdk-version-code",
				"20"));
		headers.add(Pair.create("x-tele-comp", SysUtils.getNetworkOperator(mContext)));
		headers.add(Pair.create("x-connect-type", SysUtils.getNetworkClass(mContext)));
		headers.add(Pair.create("x-location-longitude", SDKUtils.getLongitude(mContext)));
		headers.add(Pair.create("x-location-latitude", SDKUtils.getLatitude(mContext)));

		// Logs the network operator under the tag "p" each time the headers are built.
		Log.d("p", SysUtils.getNetworkOperator(mContext));

		return headers;
	}
}
