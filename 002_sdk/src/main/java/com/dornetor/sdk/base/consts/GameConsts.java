/*
 * Loads SDK settings from the host app's resources into public static fields, looking up each
 * resource by name with getIdentifier in the context's package. The constructor is the only
 * writer, so every field stays null until an instance is created. Each new instance overwrites all
 * of them for every reader in the process. Each listed resource must exist: for a missing name
 * getIdentifier returns 0, and the getString or getBoolean that follows then throws
 * Resources.NotFoundException. That stops the constructor part-way, leaving earlier fields set and
 * later ones unchanged.
 */
package com.dornetor.sdk.base.consts;

import android.content.Context;
import android.content.res.Resources;

public class GameConsts {

	public static String GC;
	public static String KEY;
	public static String AREA_URL;
	public static String COUNTRY_CODE;
	public static String API_VERSION;

	public static String WIDGET_POSITION_VERTICAL;
	public static String WIDGET_POSITION_HORIZONTAL;

	/**
	 * These are boxed Booleans, so they are null rather than false before the constructor runs.
	 * Unboxing them before then throws NullPointerException.
	 */
	public static Boolean IS_SCREEN_ORIENTATION_LANDSCAPE;
	public static Boolean HAS_SERVER_LIST;

	public static String NAVER_ID;
	public static String NAVER_SECRET;
	public static String NAVER_NAME;
	public static String NAVER_INTENT;

	public static String GCM_TASK_CLIENT;
	public static String GCM_TASK_SECRET;

	public static String FLURRY_KEY;
	public static String PUBTRACE_TOKEN;
	public static String APPSFLYER_UID;
	public static String CB_APP_ID;
	public static String CB_APP_KEY;

	/**
	 * The context is used only for its resources and package name during this call and is not
	 * kept.
	 */
	public GameConsts(Context context) {

		Resources resources = context.getResources();
		// Names are resolved at run time against context.getPackageName(), so no compile-time R
		// reference is needed. The resources must still exist under exactly these names and types.
		GC = resources.getString(resources.getIdentifier("dornetor_gameCode", "string", context.getPackageName()));
		KEY = resources.getString(resources.getIdentifier("dornetor_key", "string", context.getPackageName()));

		COUNTRY_CODE = resources.getString(resources.getIdentifier("dornetor_country_code", "string", context.getPackageName()));
		AREA_URL = resources.getString(resources.getIdentifier("dornetor_area_url", "string", context.getPackageName()));
		API_VERSION = resources.getString(resources.getIdentifier("dornetor_api_version", "string", context.getPackageName()));

		WIDGET_POSITION_VERTICAL = resources.getString(resources.getIdentifier("dornetor_widget_position_vertical", "string", context.getPackageName()));
		WIDGET_POSITION_HORIZONTAL = resources.getString(resources.getIdentifier("dornetor_widget_position_horizontal", "string", context.getPackageName()));

		// Both flags are looked up with the type bool. An entry of the same name declared as a
		// string is not found and fails the lookup.
		IS_SCREEN_ORIENTATION_LANDSCAPE = resources.getBoolean(resources.getIdentifier("dornetor_is_orientation_landcape", "bool", context.getPackageName()));

		HAS_SERVER_LIST = resources.getBoolean(resources.getIdentifier("dornetor_has_server_list", "bool", context.getPackageName()));

		NAVER_ID = resources.getString(resources.getIdentifier("dornetor_naver_id", "string", context.getPackageName()));
		NAVER_SECRET = resources.getString(resources.getIdentifier("dornetor_naver_secret", "string", context.getPackageName()));
		NAVER_NAME = resources.getString(resources.getIdentifier("dornetor_naver_name", "string", context.getPackageName()));
		NAVER_INTENT = resources.getString(resources.getIdentifier("dornetor_naver_intent", "string", context.getPackageName()));

		GCM_TASK_CLIENT = resources.getString(resources.getIdentifier("dornetor_gcm_client", "string", context.getPackageName()));
		GCM_TASK_SECRET = resources.getString(resources.getIdentifier("dornetor_gcm_key", "string", context.getPackageName()));

		// flurry key
		FLURRY_KEY = resources.getString(resources.getIdentifier("dornetor_flurry_key", "string", context.getPackageName()));
		// Normalises a null key to an empty string; none of the other fields gets a default like
		// this.
		FLURRY_KEY = (FLURRY_KEY == null) ? "" : FLURRY_KEY;

		// pubtrace token
		PUBTRACE_TOKEN = resources.getString(resources.getIdentifier("dornetor_pubtrace_token", "string", context.getPackageName()));
		// appsflyer uid
		APPSFLYER_UID = resources.getString(resources.getIdentifier("dornetor_appsflyer_uid", "string", context.getPackageName()));

		// chartboost
		CB_APP_ID = resources.getString(resources.getIdentifier("dornetor_chartboost_app_id", "string", context.getPackageName()));
		CB_APP_KEY = resources.getString(resources.getIdentifier("dornetor_chartboost_app_key", "string", context.getPackageName()));
	}
}
