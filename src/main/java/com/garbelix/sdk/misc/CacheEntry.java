package com.garbelix.sdk.misc;

import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A real-name state kept on the device: the result, the MD5 of the access key it was asked with,
 * and when it was saved. It may be used until its expire time: the server's "expires_at" when it
 * told one, else the saving time plus the server's "duration".
 */
public class CacheEntry {
    private static final String TAG = "CacheEntry";

    private GPCRealNameVerificationResult stateResult;
    private String accessKey;
    private long savedAt;

    /**
     * Null when the text is not a cache entry.
     */
    public static CacheEntry parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject result = root.getJSONObject("result");
            GPCRealNameVerificationResult stateResult = new GPCRealNameVerificationResult();
            // valueOf throws IllegalArgumentException for an unknown name, so a state the enum
            // lacks makes the whole entry unreadable.
            stateResult.setState(GPCRealNameVerificationState.valueOf(result.getString("state")));
            // Missing optional fields read as false, 0 or 0L.
            stateResult.setMinor(result.optBoolean("minor"));
            stateResult.setJuvenilesLevel(result.optInt("juveniles_level"));
            // isNull keeps an explicit JSON null as null; getString would give the text "null".
            stateResult.setPi(result.isNull("pi") ? null : result.getString("pi"));
            stateResult.setHoliday(result.optBoolean("holiday"));
            stateResult.setDuration(result.optLong("duration"));
            stateResult.setExpiresAt(result.optLong("expires_at"));

            CacheEntry entry = new CacheEntry();
            entry.setStateResult(stateResult);
            // access_key and saved_at are required: if either is missing, parse returns null.
            entry.setAccessKey(root.getString("access_key"));
            entry.setSavedAt(root.getLong("saved_at"));
            return entry;
        } catch (JSONException | IllegalArgumentException e) {
            LogUtils.e(TAG, "not a cache entry", e);
            return null;
        }
    }

    public String toJsonString() {
        try {
            JSONObject result = new JSONObject()
                    .put("state", stateResult.getState().name())
                    .put("minor", stateResult.isMinor())
                    .put("juveniles_level", stateResult.getJuvenilesLevel())
                    .put("pi", stateResult.getPi() == null ? JSONObject.NULL : stateResult.getPi())
                    .put("holiday", stateResult.isHoliday())
                    .put("duration", stateResult.getDuration())
                    .put("expires_at", stateResult.getExpiresAt());
            return new JSONObject()
                    .put("result", result)
                    .put("access_key", accessKey)
                    .put("saved_at", savedAt)
                    .toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            // Empty text, which parse turns back into null.
            return "";
        }
    }

    /**
     * Whether the entry was saved for this access key (its MD5) and may still be used.
     */
    public boolean matchAccessKey(String md5) {
        // An expired entry counts as a miss even when the key matches.
        return accessKey != null && accessKey.equals(md5) && System.currentTimeMillis() < getExpireTime();
    }

    public GPCRealNameVerificationResult receiveStateResult() {
        return stateResult;
    }

    /**
     * Epoch ms.
     */
    public long getExpireTime() {
        if (stateResult.getExpiresAt() > 0) {
            // expires_at is in seconds: 1700000000 becomes 1700000000000 ms.
            return stateResult.getExpiresAt() * 1000;
        }
        // savedAt is in ms and duration in seconds: saved at 1000000 ms with duration 600, the
        // entry expires at 1600000 ms. A zero duration with no expires_at expires at once.
        return savedAt + stateResult.getDuration() * 1000;
    }

    public void setStateResult(GPCRealNameVerificationResult stateResult) {
        this.stateResult = stateResult;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSavedAt(long savedAt) {
        this.savedAt = savedAt;
    }
}
