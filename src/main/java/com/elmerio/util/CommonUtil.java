/*
 * Returns the empty string for null and any other string unchanged.
 */
package com.elmerio.util;

public class CommonUtil {

	public static String nullChk(String str) {
		return str == null ? "" : str;
	}
}
