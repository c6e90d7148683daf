package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Reads device and app facts. Where the device refuses (e.g. a missing permission) the value is "".
 */
public class SysUtils {

	private static final String TAG = SysUtils.class.getSimpleName();

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName may be null in the manifest, and is returned as "".
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * @return the app's version code, 0 when it can not be read
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * @return whether a package of that name is installed
	 */
	public static boolean isPackageExist(Context context, String packageName) {
		try {
			// Flags 0, since only existence matters. NameNotFoundException means the package is
			// not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returned as "" rather than null, like the other readers here.
		return id == null ? "" : id;
	}

	/**
	 * @return the SIM operator's MCC and MNC, e.g. "46692"
	 */
	public static String getMccMnc(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Without READ_PHONE_STATE, a SecurityException is caught and "" is returned.
			String mccMnc = tm.getSimOperator();
			return mccMnc == null ? "" : mccMnc;
		} catch (SecurityException e) {
			LogUtils.d(TAG, "getMccMnc: " + e);
			return "";
		}
	}

	/**
	 * @return the screen layout size, one of Configuration.SCREENLAYOUT_SIZE_*
	 */
	public static int getLayout(Context context) {
		// The mask keeps only the size bits of screenLayout. For example, a large screen gives
		// SCREENLAYOUT_SIZE_LARGE (3).
		return context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Throws SecurityException when the phone-state permission is not granted; that gives
			// "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			LogUtils.d(TAG, "getIMEI: " + e);
			return "";
		}
	}

	/**
	 * @return the name of the mobile network operator
	 */
	public static String getNetworkOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String name = tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (SecurityException e) {
			LogUtils.d(TAG, "getNetworkOperator: " + e);
			return "";
		}
	}

	/**
	 * @return "WIFI", "2G", "3G" or "4G" for the active connection, "none" when there is none, ""
	 *         when its kind is none of these or the device refuses
	 */
	public static String getNetworkClass(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info;
		try {
			// Needs ACCESS_NETWORK_STATE; without it the result is "".
			info = cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			LogUtils.d(TAG, "getNetworkClass: " + e);
			return "";
		}
		// "none" means no connected network, which differs from "", meaning refused or unknown
		// kind.
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Connection types other than Wi-Fi and mobile, such as Ethernet or Bluetooth, give "".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		// Any subtype not listed, newer ones included, gives "".
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return "";
		}
	}

	public static int getScreenWidth(Context context) {
		// The width and height follow the current orientation, so they swap on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
