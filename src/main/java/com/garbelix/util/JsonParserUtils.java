/*
 * Null-tolerant readers for org.json objects that turn a missing, JSON-null or malformed value
 * into a fallback (false, 0 or null) and log the error instead of throwing.
 */
package com.garbelix.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParserUtils {
	private static final String TAG = "JsonParserUtils";

	public static boolean getBooleanFromJSON(JSONObject obj, String key) {
		try {
			if (!obj.isNull(key)) {
				// org.json coerces the strings "true" and "false" as well. Any other type throws,
				// and the method returns false.
				return obj.getBoolean(key);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "key:" + key, e);
		}
		return false;
	}

	public static int[] getIntArrayFromJson(JSONObject json, String key) {
		int[] result = null;
		try {
			if(json.isNull(key)){
				return null;
			}
			JSONArray jsonArray = json.getJSONArray(key);
			int length = jsonArray.length();
			// An empty array also gives null, so callers never receive a zero-length array.
			if (length > 0) {
				result = new int[length];
				for (int i = 0; i < length; ++i) {
					// If an element is not numeric, the catch returns the partly filled array. For
					// example, [1,"x",3] gives [1,0,0].
					result[i] = jsonArray.getInt(i);
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}

		return result;
	}

	public static int getIntFromJSON(JSONObject obj, String key) {
		try {
			if (!obj.isNull(key)) {
				// org.json truncates doubles and parses numeric strings, so 3.7 gives 3. A missing
				// key or a failure gives 0.
				return obj.getInt(key);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}
		return 0;
	}

	public static String[] getStringArrayFromJson(JSONObject json, String key) {
		String[] result = null;
		try {
			if(json.isNull(key)){
				return null;
			}
			JSONArray jsonArray = json.getJSONArray(key);
			int length = jsonArray.length();
			if (length > 0) {
				result = new String[length];
				for (int i = 0; i < length; ++i) {
					// Non-string elements are coerced to text, so [1,2] gives {"1","2"}.
					result[i] = jsonArray.getString(i);
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}

		return result;
	}

	public static List<String> getStringListFromJson(JSONObject json, String key) {
		List<String> result = null;
		try {
			if(json.isNull(key)){
				return null;
			}
			JSONArray jsonArray = json.getJSONArray(key);
			int length = jsonArray.length();
			// An empty array gives null rather than an empty list. A failure partway returns the
			// elements added before it.
			if (length > 0) {
				result = new ArrayList<>();
				for (int i = 0; i < length; ++i) {
					result.add(jsonArray.getString(i));
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "", e);
		}

		return result;
	}
}
