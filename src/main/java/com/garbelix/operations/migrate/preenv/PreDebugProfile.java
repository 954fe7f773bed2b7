package com.garbelix.operations.migrate.preenv;

import org.json.JSONObject;

/**
 * The "pre_debug_profile" section of the pre-debug settings: the game (its GCID, the first four
 * characters of the game ids) that the settings are for.
 */
public class PreDebugProfile {

    private String gcid;

    /**
     * This is package-private, so it is built from within preenv, e.g. by PreLocalConf. A missing
     * "gcid" gives "".
     */
    static PreDebugProfile createFromJson(JSONObject object) {
        PreDebugProfile profile = new PreDebugProfile();
        profile.gcid = object.optString("gcid");
        return profile;
    }

    public String getGCID() {
        return gcid;
    }
}
