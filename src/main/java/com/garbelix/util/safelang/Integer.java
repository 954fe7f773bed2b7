/*
 * Parses a decimal int; null, non-numeric or out-of-range input is logged and gives 0, so a result
 * of 0 can also mean failure.
 */
package com.garbelix.util.safelang;

import com.garbelix.util.LogUtils;

public class Integer {

	private static final String TAG = "Integer.parseIntSafety";

	public static int parseIntSafety(String string) {
		int num = 0;
		try {
			num = java.lang.Integer.parseInt(string);
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
		return num;
	}
}
