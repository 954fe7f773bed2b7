/*
 * Builds a JSON object of key/value pairs for an event and turns it into JSON text. Every put
 * overload stores the value as a string: numbers are converted by string concatenation and
 * booleans become "1" or "0". A JSONException is logged rather than thrown, so callers never see
 * put fail.
 */
package com.garbelix.sdk.eventcollection.bean;

import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCEventValue {
    private static final String TAG = "GPCEventValue";

    protected JSONObject value = new JSONObject();

    public void put(String key, String value) {
        try {
            this.value.put(key, value);
        } catch(JSONException ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    public void put(String key, int value) {
        try {
            this.value.put(key, value + "");
        } catch(JSONException ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    public void put(String key, double value) {
        try {
            this.value.put(key, value + "");
        } catch(JSONException ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    /**
     * Booleans are stored as the strings "1" and "0", not as JSON true/false, so readers of the
     * serialized value must compare strings.
     */
    public void put(String key, boolean value) {
        try {
            if (value)
                this.value.put(key, "1");
            else
                this.value.put(key, "0");
        } catch(JSONException ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    public void put(String key, long value) {
        try {
            this.value.put(key, value + "");
        } catch(JSONException ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    /**
     * Returns the JSON text of every put so far. A key put twice keeps only its last value,
     * because JSONObject.put replaces existing entries.
     */
    public String serialize() {
        return value.toString();
    }
}
