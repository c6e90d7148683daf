package com.dornetor.sdk.pgbase.utils;

public class ConvertUtils {

	/**
	 * @return the string with its characters in reverse order
	 */
	public static String doReverse(String s) {
		// A null string throws NullPointerException. Surrogate pairs stay in order.
		return new StringBuilder(s).reverse().toString();
	}
}
