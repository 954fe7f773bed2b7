package com.garbelix.operations.helper;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API gateway configuration that the main SDK relays to the operations SDK by broadcast
 * ("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE", extra "data"): its version "v" and the primary app
 * config's meta data "metaConfig".
 */
public class GPCSyncConfigration {

    private static final String TAG = "GPCSyncConfigration";

    private String version;
    private String metaConfig;

    /**
     * Null when there is no data or it is not JSON.
     */
    public static GPCSyncConfigration create(String data) {
        if (data == null) {
            LogUtils.e(TAG, "sync data is null.");
            return null;
        }
        try {
            // Throws JSONException for text that is not a JSON object, including a JSON array.
            JSONObject object = new JSONObject(data);
            GPCSyncConfigration configration = new GPCSyncConfigration();
            // optString gives "" for a missing key, so an absent "v" or "metaConfig" reads as
            // empty, not null.
            configration.version = object.optString("v");
            configration.metaConfig = object.optString("metaConfig");
            return configration;
        } catch (JSONException e) {
            // The whole raw data goes into the log on failure.
            LogUtils.e(TAG, "sync data is invalid:" + data, e);
            return null;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getMetaConfig() {
        return metaConfig;
    }
}
