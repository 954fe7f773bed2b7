/*
 * Parses a decimal long, returning 0 and logging when the text is null, malformed or out of range.
 */
package com.garbelix.operations.migrate.utils.safelang;

import com.garbelix.operations.migrate.utils.Log;

public class Long {

	private static final String TAG = "Long.parseLongSafety";

	public static long parseLongSafety(String string) {
		long num = 0;
		try {
			num = java.lang.Long.parseLong(string);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return num;
	}
}
