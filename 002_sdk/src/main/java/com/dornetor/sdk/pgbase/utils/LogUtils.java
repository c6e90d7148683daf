package com.dornetor.sdk.pgbase.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs through android.util.Log, only while debug is on.
 */
public class LogUtils {

	/**
	 * Off until init(true), so by default nothing is logged, errors included.
	 */
	private static boolean sDebug = false;

	public static void init(boolean debug) {
		sDebug = debug;
	}

	public static boolean isDebug() {
		return sDebug;
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String format, Object... args) {
		if (sDebug) {
			// The format is applied only while debug is on. A format that does not match its args
			// throws only then.
			Log.d(tag, String.format(format, args));
		}
	}

	public static void i(String tag, String msg) {
		if (sDebug) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String format, Object... args) {
		if (sDebug) {
			Log.i(tag, String.format(format, args));
		}
	}

	public static void e(String tag, String msg) {
		if (sDebug) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String format, Object... args) {
		if (sDebug) {
			Log.e(tag, String.format(format, args));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (sDebug) {
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * @return the throwable's stack trace as printStackTrace writes it
	 */
	public static String getStackTrace(Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		// Flushes so the PrintWriter's buffer reaches the StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}
}
