/*
 * Event names for the tracker. toString returns the wire string, which matches the constant name
 * for these events.
 */
package com.dornetor.sdk.base.tracking;

public enum TrackingConsts {
	WIDGET("WIDGET"),
	OPEN("OPEN"),
	INSTALL("INSTALL"),
	PURCHASE("PURCHASE"),
	LOGIN("LOGIN"),
	NOTIFICATION_RECEIVE("NOTIFICATION_RECEIVE"),
	NOTIFICATION_CLICK("NOTIFICATION_CLICK"),
	CREATE_ROLE("CREATE_ROLE");
	private String string;
	
	private TrackingConsts(String str){
		string = str;
	}
	
	public String toString() {
		return string;
	}
	
	/**
	 * Widget actions whose wire strings are lowercase. Because name() differs from toString here,
	 * recordWidget(String, String) upper-cases its input before calling valueOf.
	 */
	public static enum WidgetAction{ 
		ACTIVITY("activity"),
		CHECKIN("checkin"),
		CS("cs"),
		CLOSE("close"),
		OPEN("open"),
		HIDE("hide"),
		FANPAGE("fanpage"),
		MARQUEE("marquee"),
		MESSAGE("message"),
		NOTIFY("notify"),
		VIP("vip");
		
		private String string;
		
		private WidgetAction(String str) {
			this.string = str;
		}
		
		public String toString() {
			return string;
		}
	};
	
	
}
