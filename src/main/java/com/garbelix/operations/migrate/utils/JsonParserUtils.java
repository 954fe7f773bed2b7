/*
 * Reads typed values from an org.json JSONObject without throwing. Each getter checks the key with
 * isNull, reads it, and on any exception logs it under TAG and returns a default: 0 for int, false
 * for boolean, and null for the array and list readers. Callers therefore cannot tell a missing
 * key from a value that failed to convert.
 */
package com.garbelix.operations.migrate.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParserUtils {
    private static final String TAG = "JsonParserUtils";

    /**
     * isNull is true both for an absent key and for a JSON null, so both give 0, and a value
     * getInt cannot convert is logged and also gives 0.
     */
    public static int getIntFromJSON(JSONObject jsonObject, String key) {
        int result = 0;
        try {
            if (!jsonObject.isNull(key)) {
                result = jsonObject.getInt(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return result;
    }

    public static boolean getBooleanFromJSON(JSONObject jsonObject, String key) {
        boolean result = false;
        try {
            if (!jsonObject.isNull(key)) {
                result = jsonObject.getBoolean(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "key:" + key, e);
        }
        return result;
    }

    /**
     * An absent, null or empty array gives null, never a zero-length array. If one element fails
     * mid-loop, ret is already allocated, so the partly filled array is returned with the
     * remaining slots null.
     */
    public static String[] getStringArrayFromJson(JSONObject jsonObject, String key) {
        String[] ret = null;
        try {
            if (!jsonObject.isNull(key)) {
                final JSONArray jsonArray = jsonObject.getJSONArray(key);
                final int arraySize = jsonArray.length();
                if (arraySize > 0) {
                    ret = new String[arraySize];
                    for (int j = 0; j < arraySize; j++) {
                        ret[j] = jsonArray.getString(j);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return ret;
    }

    /**
     * Follows the same rules as getStringArrayFromJson, but builds a fresh ArrayList; a failing
     * element leaves only the entries added before it.
     */
    public static List<String> getStringListFromJson(JSONObject jsonObject, String key) {
        List<String> ret = null;
        try {
            if (!jsonObject.isNull(key)) {
                final JSONArray jsonArray = jsonObject.getJSONArray(key);
                final int arraySize = jsonArray.length();
                if (arraySize > 0) {
                    ret = new ArrayList<>();
                    for (int j = 0; j < arraySize; j++) {
                        ret.add(jsonArray.getString(j));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return ret;
    }

    /**
     * Slots after a failing element stay 0 and cannot be told apart from real zeros.
     */
    public static int[] getIntArrayFromJson(JSONObject jsonObject, String key) {
        int[] ret = null;
        try {
            if (!jsonObject.isNull(key)) {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                int arraySize = jsonArray.length();
                if (arraySize > 0) {
                    ret = new int[arraySize];
                    for (int j = 0; j < arraySize; j++) {
                        ret[j] = jsonArray.getInt(j);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return ret;
    }
}
