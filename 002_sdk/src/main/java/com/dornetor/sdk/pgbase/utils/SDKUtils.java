/*
 * Keeps the SDK's per-app state (login identifiers, server and payment settings, contact details,
 * widget and notification flags) as key/value entries in the application's default
 * SharedPreferences, and checks email and password strings against fixed patterns. Every getter
 * and saver opens the same default preferences for the given Context, so a value written through
 * one Context is read back through any other Context of the same app. Each write calls commit,
 * which writes synchronously and whose result is ignored. Most values are strings, with numbers
 * and booleans turned into text first. A few keys hold native int or boolean entries and must only
 * be read through their typed getter. Internal IDs pass through the AES helper on the way in and
 * out, except the sentinel "0".
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dornetor.sdk.pgbase.crypto.AES;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDKUtils {
	/**
	 * Selectors passed as the status argument of setNotificationStatus and getNotificationStatus;
	 * each picks one of the two notification keys.
	 */
	public static final String WIDGET_SYSTEM = "SYSTEM";
	public static final String WIDGET_PERSON = "PERSON";
	private static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
	/**
	 * Letters and digits only, with at least one character, so an empty password or one containing
	 * punctuation fails.
	 */
	private static final String PASSWORD_REGEX = "^[a-zA-Z0-9]+$";

	/**
	 * Preference keys. Keys written with putString must not also be written with putInt or
	 * putBoolean, because a typed getter throws ClassCastException when the stored type differs.
	 */
	private static final String PREF_FB_ID = "fbId";
	private static final String PREF_GOOGLE_AD_ID = "GoogleAdId";
	private static final String PREF_GAME_CODE = "GameCode";
	private static final String PREF_PLAYERID = "PlayerId";
	private static final String PREF_GSID = "GsId";
	private static final String PREF_INTERNALID = "InternalId";
	private static final String PREF_LASTLOGININTERNALID = "LastLoginInternalId";
	private static final String PREF_SERVERCODE = "ServerCode";
	private static final String PREF_SERVERCODE2 = "ServerCode2";
	private static final String PREF_SERVERNAME = "ServerName";
	private static final String PREF_GENDER = "Gender";
	private static final String PREF_PAY_CURRENCY = "PayCurrency";
	private static final String PREF_PAY_RATE = "PayRate";
	private static final String PREF_EMAIL = "Email";
	private static final String PREF_CITY = "City";
	private static final String PREF_DISTRICT = "District";
	private static final String PREF_ADDRESS = "Address";
	private static final String PREF_PHONE_NUMBER = "PhoneNumber2";
	private static final String PREF_REFERER = "Referer";
	private static final String PREF_DEX_LENGTH = "dexLength";
	/**
	 * The two text values stored under the Gender key; getGender treats only the first as true.
	 */
	private static final String PREF_GENDER_MALE = "Male";
	private static final String PREF_GENDER_FEMALE = "Female";
	private static final String PREF_FB_APPID = "FacebookAppId";
	private static final String PREF_APPID = "AppId";
	private static final String PREF_GOOGLE_INAPP_ID = "GoogleInAppId";
	private static final String PREF_NOTIFICATION_SYSTEM_STATUS = "notificationSystemStatus";
	private static final String PREF_NOTIFICATION_PERSON_STATUS = "notificationPersonStatus";
	private static final String PREF_WIDGET_HIDE_BY_USER = "widgetHideByUser";
	private static final String PREF_LOCATION_LONGITUDE = "locationLongitude";
	private static final String PREF_LOCATION_LATITUDE = "locationLatitude";
	/**
	 * Holds a native int written by saveWidgetNumber, not a string, so it must not be written
	 * through set().
	 */
	private static final String PREF_WIDGET_NUMBER = "widgetNumber";
	private static final String PREF_EXTRA_INFO = "ExtraInfo";
	private static final String PREF_LOGIN_EXTRA_INFO = "LoginExtraInfo";
	private static final String PREF_GOOGLEPAYMENT_INFO = "GooglePaymentInfo";
	private static final String PREF_ITEM_ID = "ItemId";
	private static final String PREF_LOGIN_TYPE = "LoginType";
	private static final String PREF_LOGIN_TOKEN = "LoginToken";
	private static final String PREF_REG_ID = "RegId";
	/**
	 * Holds a native boolean; the same type rule applies to isShowWidget and firstLogin below.
	 */
	private static final String PREF_CPA_DONE = "CpaDone";
	private static final String PREF_IS_SHOW_WIDGET="isShowWidget";
	private static final String PREF_LOGIN_WEB_URL = "loginWebUrl";
	private static final String PREF_ACCESS_KEY = "sessionKey";
	private static final String PREF_FIRST_LOGIN = "firstLogin";

	private static final String TAG = SDKUtils.class.getSimpleName();

	/**
	 * Compiled once and reused by every validate call; CASE_INSENSITIVE lets the final letter
	 * group of the email accept capitals.
	 */
	private static Pattern EmailPattern = Pattern.compile(EMAIL_REGEX,
			Pattern.CASE_INSENSITIVE);
	private static Pattern PasswordPattern = Pattern.compile(PASSWORD_REGEX,
			Pattern.CASE_INSENSITIVE);

	/**
	 * Generic string writer behind the small helpers; a null value is stored through putString,
	 * and a key already holding another type is overwritten.
	 */
	public static void set(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * @return the stored value, or null if nothing can be found in
	 *         SharedPreferences
	 */
	public static String get(Context context, String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns null when the key is absent; safeGet below maps that case to an empty string.
		return prefs.getString(key, null);
	}

	public static void saveFbId(Context context, String id) {
		SDKUtils.set(context, PREF_FB_ID, id);
	}

	// enter the google advertisement id
	public static void saveGoogleAdId(Context context, String value) {
		SDKUtils.set(context, PREF_GOOGLE_AD_ID, value);
	}

	public static String getGoogleAdId(Context context) {
		return get(context, PREF_GOOGLE_AD_ID);
	}

	public static String getFbId(Context context) {
		return get(context, PREF_FB_ID);
	}

	public static void setDexLength(Context context, int length) {
		// Stored as decimal text, for example 4096 becomes "4096", so getDexLength can parse it
		// back.
		SDKUtils.set(context, PREF_DEX_LENGTH, length + "");
	}

	public static int getDexLength(Context context) {
		String data = get(context, PREF_DEX_LENGTH);
		// Missing key gives 0. Text that is not a base-10 integer makes Integer.valueOf throw
		// NumberFormatException.
		return data == null ? 0 : Integer.valueOf(data, 10);
	}

	public static String safeGet(Context context, String key) {
		String data = get(context, key);
		if (data == null) {
			// Lets callers compare with equals without a null check.
			data = "";
		}
		return data;
	}

	/**
	 * status must not be null, since equals is called on it; any value other than the two
	 * selectors writes nothing.
	 */
	public static void setNotificationStatus(Context context, String status,
			boolean unread) {
		String value = unread ? "true" : "false";
		if (status.equals(WIDGET_SYSTEM)) {
			set(context, PREF_NOTIFICATION_SYSTEM_STATUS, value);
		} else if (status.equals(WIDGET_PERSON)) {
			set(context, PREF_NOTIFICATION_PERSON_STATUS, value);
		}

	}

	/**
	 * Reads "true" or "false" text written by setNotificationStatus; an unknown selector or a
	 * never-set key returns false.
	 */
	public static boolean getNotificationStatus(Context context, String status) {

		if (status.equals(WIDGET_SYSTEM))
			return safeGet(context, PREF_NOTIFICATION_SYSTEM_STATUS).equals(
					"true");
		else if(status.equals(WIDGET_PERSON))
			return safeGet(context, PREF_NOTIFICATION_PERSON_STATUS).equals(
					"true");
		else
			return false;
	}

	public static void setHideWidget(Context context, boolean hide) {
		set(context, PREF_WIDGET_HIDE_BY_USER, hide ? "true" : "false");
	}

	public static boolean isHideWidget(Context context) {
		// Comparing from the literal side makes an absent key yield false instead of a null
		// dereference.
		return "true".equals(get(context, PREF_WIDGET_HIDE_BY_USER));
	}

	public static void saveLongitude(Context context, double lon) {
		// The double becomes text through string concatenation, for example 121.5 becomes "121.5";
		// getLongitude returns that text unparsed, or null if never saved.
		SDKUtils.set(context, PREF_LOCATION_LONGITUDE, lon + "");
	}

	public static void saveLatitude(Context context, double lat) {
		SDKUtils.set(context, PREF_LOCATION_LATITUDE, lat + "");
	}
	
	public static void saveLoginType(Context context, int type) {
		SDKUtils.set(context, PREF_LOGIN_TYPE, type + "");
	}
	
	public static int getLoginType(Context context){
		String s = get(context,PREF_LOGIN_TYPE);
		// A missing or empty value gives login type 1; otherwise the text is parsed and a
		// non-numeric value throws NumberFormatException.
		return (s == null || s.isEmpty()) ? 1 : Integer.valueOf(s);
	}
	
	public static String getLongitude(Context context) {
		return get(context, PREF_LOCATION_LONGITUDE);
	}

	public static String getLatitude(Context context) {
		return get(context, PREF_LOCATION_LATITUDE);
	}

	public static String getGameCode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_GAME_CODE, null);
	}

	public static void saveGameCode(Context context, String gameCode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_GAME_CODE, gameCode).commit();
	}

	/**
	 * Whole-string match, not a search; a null email throws because the matcher needs a string.
	 */
	public static boolean validateEmail(String email) {
		Matcher matcher = EmailPattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Same whole-string rule as validateEmail, using the letters-and-digits pattern.
	 */
	public static boolean validatePassword(String password) {
		Matcher matcher = PasswordPattern.matcher(password);
		return matcher.matches();
	}

	public static String getPlayerID(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_PLAYERID, null);
	}

	public static void savePlayerID(Context context, String playerId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_PLAYERID, playerId).commit();
	}

	/**
	 * Returns a three-state Boolean: null if no gender was ever saved, true for the male value,
	 * false for any other stored text.
	 */
	public static Boolean getGender(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String gender = prefs.getString(PREF_GENDER, null);
		if (gender != null) {
			return PREF_GENDER_MALE.equals(gender);
		}
		return null;
	}

	public static void saveGender(Context context, boolean male) {
		String s = (male) ? PREF_GENDER_MALE : PREF_GENDER_FEMALE;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_GENDER, s).commit();
	}

	/**
	 * "0" is the default and is also stored as plain text, so it is returned as is; any other
	 * value was written encrypted and goes through AES.DecryptAES.
	 */
	public static String getInternalID(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String encodeInternalID = prefs.getString(PREF_INTERNALID, "0");
		if (!encodeInternalID.equals("0")) {
			encodeInternalID = AES.DecryptAES(encodeInternalID);
		}
		return encodeInternalID;
	}

	/**
	 * Writes the last-login ID first, then the current ID, so after this call both keys hold the
	 * same value. internalID must not be null, because equals is called on it.
	 */
	public static void saveInternalID(Context context, String internalID) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		saveLastLoginInternalID(context, internalID);
		// The sentinel "0" is kept as plain text so the getters can recognise it without
		// decrypting.
		if (internalID.equals("0")) {
			prefs.edit().putString(PREF_INTERNALID, internalID).commit();
		} else {
			prefs.edit()
					.putString(PREF_INTERNALID, AES.EncryptAES(internalID))
					.commit();
		}
	}

	/**
	 * Mirrors getInternalID on the last-login key, with "0" as both the default and the plain
	 * sentinel.
	 */
	public static String getLastLoginInternalID(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String encodeInternalID = prefs.getString(PREF_LASTLOGININTERNALID,
				"0");
		if (!encodeInternalID.equals("0")) {
			encodeInternalID = AES.DecryptAES(encodeInternalID);
		}
		return encodeInternalID;
	}

	/**
	 * Can be called alone to change only the last-login ID; saveInternalID always calls it as
	 * well.
	 */
	public static void saveLastLoginInternalID(Context context,
			String internalID) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (internalID.equals("0")) {
			prefs.edit()
					.putString(PREF_LASTLOGININTERNALID, internalID)
					.commit();
		} else {
			prefs.edit()
					.putString(PREF_LASTLOGININTERNALID,
							AES.EncryptAES(internalID))
					.commit();
		}
	}

	public static String getServerName(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_SERVERNAME, null);
	}

	public static void saveServerName(Context context, String serverName) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_SERVERNAME, serverName).commit();
	}

	public static String getServerCode2(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_SERVERCODE2, null);
	}

	public static void saveServerCode2(Context context, String serverCode2) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_SERVERCODE2, serverCode2).commit();
	}

	public static String getPayCurrency(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_PAY_CURRENCY, null);
	}

	public static void savePayCurrency(Context context, String currency) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_PAY_CURRENCY, currency).commit();
	}

	public static String getPayRate(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_PAY_RATE, null);
	}

	public static void savePayRate(Context context, String rate) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_PAY_RATE, rate).commit();
	}

	public static String getEmail(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_EMAIL, null);
	}

	public static void saveEmail(Context context, String email) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_EMAIL, email).commit();
	}

	public static String getServerCode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Unlike most getters here, an absent server code gives "" rather than null.
		return prefs.getString(PREF_SERVERCODE, "");
	}

	public static void saveServerCode(Context context, String serverCode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_SERVERCODE, serverCode).commit();
	}

	public static String getReferer(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An absent referer also gives "" rather than null.
		return prefs.getString(PREF_REFERER, "");
	}

	public static void saveReferer(Context context, String referer) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_REFERER, referer).commit();
	}

	public static String getCity(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_CITY, null);
	}

	public static String getDistrict(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_DISTRICT, null);
	}

	public static String getAddress(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_ADDRESS, null);
	}

	/**
	 * All three keys go into one editor and one commit, so they are written together.
	 */
	public static void saveAddress(Context context, String city,
			String district, String address) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_CITY, city).putString(PREF_DISTRICT, district).putString(PREF_ADDRESS, address).commit();
	}

	/**
	 * A stored non-empty number wins. Otherwise the device line number is read, and that fallback
	 * is returned without being saved.
	 */
	public static String getPhoneNumber(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String phoneNumber = prefs.getString(PREF_PHONE_NUMBER, null);
		if (TextUtils.isEmpty(phoneNumber)) {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Can return null or an empty string, in which case that value is what the method
			// returns.
			phoneNumber = manager.getLine1Number();
			// Replaces the leading "+886" with "0"; for example "+88612" becomes "012". Numbers
			// without that prefix are returned unchanged.
			if (!TextUtils.isEmpty(phoneNumber)
					&& phoneNumber.startsWith("+886")) {
				phoneNumber = "0" + phoneNumber.substring("+886".length());
			}
		}
		return phoneNumber;
	}

	public static void savePhoneNumber(Context context, String phoneNumber) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_PHONE_NUMBER, phoneNumber).commit();
	}

	public static String getFacebookAppId(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(PREF_FB_APPID, null);
	}

	public static void saveFacebookAppId(Context context, String appId) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		pref.edit().putString(PREF_FB_APPID, appId).commit();
	}

	public static String getGoogleInAppId(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String inAppId = pref.getString(PREF_GOOGLE_INAPP_ID, null);
		return inAppId;
	}

	public static void saveGoogleInAppId(Context context, String appId) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		pref.edit().putString(PREF_GOOGLE_INAPP_ID, appId).commit();
	}

	public static String getAppId(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString(PREF_APPID, null);
	}

	public static void saveAppId(Context context, String appId) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		pref.edit().putString(PREF_APPID, appId).commit();
	}

	public static int getWidgetNumber(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the native int written by saveWidgetNumber, defaulting to 0.
		return pref.getInt(PREF_WIDGET_NUMBER, 0);
	}

	public static void saveWidgetNumber(Context context, int number) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		pref.edit().putInt(PREF_WIDGET_NUMBER, number).commit();
	}

	public static String getApiURL(Context context) {
		return "";
	}

	/**
	 * Returns an intent but does not start it; the caller must pass it to startActivity.
	 */
	public final static Intent getGooglePlayIntent(Context context,
			String packageName, String source, String medium) {
		Intent intent;
		// The package name goes into the query without encoding; the same query is reused for both
		// the market and the web URL.
		String uri = "?id=" + packageName;
		// The referrer is added only when both source and medium are non-empty. %3D and %26 are
		// the encoded "=" and "&", so the referrer stays one parameter: package "p", source "s",
		// medium "m" give "?id=p&referrer=utm_source%3Ds%26utm_medium%3Dm".
		if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(medium)) {
			uri += "&referrer=utm_source%3D" + source + "%26utm_medium%3D"
					+ medium;
		}

		// find market app first
		intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a non-Activity Context such as an application
		// Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("market://details" + uri));

		// try launch market app, if failed launch browser
		ResolveInfo info = context.getPackageManager().resolveActivity(intent,
				0);
		// No activity resolves the market URI, so an https intent with the same query is built
		// instead and returned without a further check.
		if (info == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details"
					+ uri));
		}
		return intent;
	}

	public static String getExtraInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The two extra-info keys default to "" rather than null.
		return prefs.getString(PREF_EXTRA_INFO, "");
	}
	
	public static String getLoginExtraInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_LOGIN_EXTRA_INFO, "");
	}
	
	public static void saveExtraInfo(Context context, String extraInfo) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_EXTRA_INFO, extraInfo).commit();
	}
	
	public static void saveLoginExtraInfo(Context context, String extraInfo) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_LOGIN_EXTRA_INFO, extraInfo).commit();
	}
	
	public static String getGsId(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_GSID, null);
	}

	public static void saveGsId(Context context, String gsId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_GSID, gsId).commit();
	}
	
	public static String getGooglePaymentInfo(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_GOOGLEPAYMENT_INFO, null);
	}
	
	public static void saveGooglePayemtnInfo(Context context, String info) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_GOOGLEPAYMENT_INFO, info).commit();
	}
	
	public static String getItemID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_ITEM_ID, null);
	}
	
	public static void saveItemID(Context context, String itemID) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_ITEM_ID, itemID).commit();
	}
	
	public static String getLoginToken(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_LOGIN_TOKEN, null);
	}
	
	public static void saveLoginToken(Context context, String loginToken) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_LOGIN_TOKEN, loginToken).commit();
	}
	
	public static String getRegId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_REG_ID, null);
	}
	
	public static void saveRegId(Context context, String regId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_REG_ID, regId).commit();
	}
	
	public static boolean getCpaStatus(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Native boolean read; false until saveCpaStatus is called.
		return prefs.getBoolean(PREF_CPA_DONE, false);
	}
	
	public static void saveCpaStatus(Context context, boolean status){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_CPA_DONE, status).commit();
	}
	
	public static boolean getIsShowWidget(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Native boolean; false until saveIsShowWidget stores true. It is separate from the
		// "true"/"false" text flag used by setHideWidget.
		return prefs.getBoolean(PREF_IS_SHOW_WIDGET, false);
	}
	
	public static void saveIsShowWidget(Context context, boolean show){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_IS_SHOW_WIDGET, show).commit();
	}
	
	public static String getLoginWebUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return prefs.getString(PREF_LOGIN_WEB_URL, null);
	}
	
	public static void saveLoginWebUrl(Context context, String url) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_LOGIN_WEB_URL, url).commit();
	}
	
	public static String getAccessKey(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return prefs.getString(PREF_ACCESS_KEY, null);
	}
	
	public static void saveAccessKey(Context context, String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(PREF_ACCESS_KEY, key).commit();
	}
	
	public static boolean getIsFirstLogin(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so a fresh install reports a first login until saveIsFirstLogin(false)
		// is committed.
		return prefs.getBoolean(PREF_FIRST_LOGIN, true);
	}
	
	public static void saveIsFirstLogin(Context context, boolean flag){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(PREF_FIRST_LOGIN, flag).commit();
	}
}
