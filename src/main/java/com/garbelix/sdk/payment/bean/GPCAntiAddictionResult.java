package com.garbelix.sdk.payment.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the anti-addiction rules forbid the purchase the player is about to make, and the message to show.
 */
public class GPCAntiAddictionResult {
    private boolean restricted;
    private String message;

    /**
     * Null when there is no data.
     */
    public static GPCAntiAddictionResult parseFromJson(String data) throws JSONException {
        // Null or empty data gives null, not an unrestricted result, so callers must check for
        // null before calling isRestricted.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json = new JSONObject(data);
        GPCAntiAddictionResult result = new GPCAntiAddictionResult();
        // "restricted" is required, and a missing value throws JSONException. A missing "message"
        // reads as "".
        result.restricted = json.getBoolean("restricted");
        result.message = json.optString("message");
        return result;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public String getMessage() {
        return message;
    }
}
