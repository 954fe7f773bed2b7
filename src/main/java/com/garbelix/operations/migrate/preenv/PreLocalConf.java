package com.garbelix.operations.migrate.preenv;

import android.text.TextUtils;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pre-debug settings a tester puts on the device (gpcsdk.external.settings.txt), as parsed
 * JSON: a "_" section whose "version" must be "1", and the "pre_debug_profile" section.
 */
public class PreLocalConf {

    private static final String TAG = "PreLocalConf";
    private static final String VERSION = "1";

    private PreDebugProfile preDebugProfile;

    /**
     * Null when the text is empty or not JSON. A document of another version keeps no profile.
     */
    public static PreLocalConf createFromJson(String json) {
        // Both null and "" return null, and "" is what AdaptedVersionParser gives on failure.
        if (TextUtils.isEmpty(json)) {
            LogUtils.e(TAG, "json is empty.");
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            PreLocalConf conf = new PreLocalConf();
            JSONObject version = object.optJSONObject("_");
            // optString turns numbers into text, so version = 1 and version = "1" both pass, while
            // 1.0 fails because it reads as "1.0".
            if (version == null || !VERSION.equals(version.optString("version"))) {
                LogUtils.e(TAG, "verifyVersion error:" + version);
                // A wrong version returns a conf with no profile rather than null, so
                // isPreDebugProfileError() is true instead of the call failing.
                return conf;
            }
            JSONObject profile = object.optJSONObject("pre_debug_profile");
            if (profile != null) {
                conf.preDebugProfile = PreDebugProfile.createFromJson(profile);
            }
            return conf;
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            return null;
        }
    }

    public PreDebugProfile getPreDebugProfile() {
        return preDebugProfile;
    }

    /**
     * True when there is no profile or it names no game.
     */
    public boolean isPreDebugProfileError() {
        return preDebugProfile == null || TextUtils.isEmpty(preDebugProfile.getGCID());
    }
}
