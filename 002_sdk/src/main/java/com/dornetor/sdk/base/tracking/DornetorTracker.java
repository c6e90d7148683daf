/*
 * Sends analytics events to the Pubtrace API and Flurry, and for purchase and login also to
 * AppsFlyer. init must run before getInstance. Every send merges a common header of ids, SDK
 * version and referrer into the event's properties. It then passes the properties as JSON to
 * Pubtrace and as a map to Flurry. Message events also start an UpdatePubcastTask with event type
 * "3".
 */
package com.dornetor.sdk.base.tracking;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.netpub.pubtracesdk.PubtraceAPI;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.task.UpdatePubcastTask;
import com.dornetor.sdk.base.tracking.TrackingConsts.WidgetAction;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DornetorTracker {

	private static final String TAG = DornetorTracker.class.getSimpleName();
	/**
	 * Each init call replaces this with a new tracker.
	 */
	public static DornetorTracker instance = null;
	private PubtraceAPI mPubtraceApi;
	private Context mCtx;
	private final String EVENT_TYPE = "3";

	/**
	 * Gets the Pubtrace instance for the configured token and initialises Flurry each time a
	 * tracker is constructed.
	 */
	public DornetorTracker(Context ctx) {
		mCtx = ctx;
		mPubtraceApi = PubtraceAPI
				.getIntance(ctx, GameConsts.PUBTRACE_TOKEN);

		// Flurry
		FlurryAgent.init(ctx, GameConsts.FLURRY_KEY);
	}

	public static void init(Context ctx) {
		instance = new DornetorTracker(ctx);
	}

	/**
	 * Only logs when init has not run, and then returns null, so callers would fail on the next
	 * call.
	 */
	public static DornetorTracker getInstance() {
		if (instance == null) {
			Log.d("Dornetor", "You have to call init before getInstance().");
		}
		return instance;
	}

	/**
	 * Writes the header into the caller's map, so the map must be mutable and non-null. Header
	 * keys overwrite any caller keys with the same name.
	 */
	public void send(TrackingConsts event, Map<String, String> properties) {
		LogUtils.d(TAG, "send");
		LogUtils.d(TAG, event.toString());
		LogUtils.d(TAG, properties.toString());
		Map<String, String> header = getHeader();
		properties.putAll(header);
		LogUtils.d(TAG, properties.toString());
		JSONObject obj = mapToJSONObject(properties);
		mPubtraceApi.track(event.toString(), obj);
		FlurryAgent.logEvent(event.toString(), properties);
	}
	
	/**
	 * Passes a fresh map, because send writes the header into whatever map it receives.
	 */
	public void send(TrackingConsts event){
		send(event, new HashMap<String,String>());
	}
	
	public void recordWidget(WidgetAction action) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("action", action.toString());
		send(TrackingConsts.WIDGET, params);
	}
	
	/**
	 * Updates the pubcast record with action "receiver" and also logs a NOTIFICATION_RECEIVE
	 * event.
	 */
	public void recordReceiveMessage(String msgId) {
		new UpdatePubcastTask(mCtx, msgId, EVENT_TYPE, "receiver").execute();
		recordMessage(TrackingConsts.NOTIFICATION_RECEIVE, msgId);
	}
	
	public void recordClickMessage(String msgId){
		new UpdatePubcastTask(mCtx, msgId, EVENT_TYPE, "click").execute();
		recordMessage(TrackingConsts.NOTIFICATION_CLICK, msgId);
	}
	
	public void recordMessage(TrackingConsts action, String msgId) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("msgId", msgId);
		send(action, params);
	}
	
	public void recordCreateRole(String server) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("server", server);
		send(TrackingConsts.CREATE_ROLE, params);
	}
	
	/**
	 * @param action widget action
	 * @param url URL related to the action
	 */
	public void recordWidget(WidgetAction action, String url) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("action", action.toString());
		params.put("url", url);
		send(TrackingConsts.WIDGET, params);
	}
	
	/**
	 * @param action WidgetAction enum toString() 
	 * @param url URL related to the action
	 */
	public void recordWidget(String action, String url) {
		// valueOf matches the constant name, not the lowercase string. For example, "fanpage"
		// becomes "FANPAGE", which maps to FANPAGE, while an unknown action throws
		// IllegalArgumentException. Locale.US keeps "vip" from upper-casing to a dotted İ under a
		// Turkish locale.
		recordWidget(WidgetAction.valueOf(action.toUpperCase(Locale.US)), url);
	}
	
	public void recordOpen() {
		send(TrackingConsts.OPEN);
	}
	
	public void recordPurchase(String itemCode,int amount) {
		String amountStr = String.valueOf(amount);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("item", itemCode);
		params.put("amount", amount+"");
		//AppsFlyer
		AppsFlyerLib.setCurrencyCode("TWD");
		AppsFlyerLib.sendTrackingWithEvent(mCtx, "purchase", amountStr);
		send(TrackingConsts.PURCHASE, params);
	}
	
	public void recordLogin() {
		AppsFlyerLib.sendTrackingWithEvent(mCtx.getApplicationContext(), "login", "");
		send(TrackingConsts.LOGIN);
	}
	
	/**
	 * Sends only the event name, without the header or any properties. The event name also serves
	 * as the log tag.
	 */
	public void recordEvent(TrackingConsts eventConsts) {
		String event = eventConsts.toString();
		Log.d(event,event);
		mPubtraceApi.track(event);
		FlurryAgent.logEvent(event);
	}
	
	/**
	 * Null values become the string "null". An exception stops the loop and returns whatever
	 * entries were already copied.
	 */
	private JSONObject mapToJSONObject(Map<String, String> map) {
		JSONObject obj = new JSONObject();
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		try {
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey().toString();
				obj.put(key, entry.getValue() == null ? "null" : entry.getValue().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Built fresh for every event, so the stored ids and referrer are read again each time.
	 */
	private HashMap<String,String> getHeader() {
		HashMap<String,String> header = new HashMap<String,String>();
		header.put("internalId", SDKUtils.getInternalID(mCtx));
		header.put("playerId", SDKUtils.getPlayerID(mCtx));
		header.put("googleAdId", SDKUtils.getGoogleAdId(mCtx));
		header.put("dornetorSDKVersion", "v2.0");
		header.put("dornetorSDKVersionCode", "20");
		header.put("referrer", SDKUtils.getReferer(mCtx));
		return header;
	}
	
}
