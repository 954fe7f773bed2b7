/*
 * Extends a limit layer with a list of user ids. generate parses the named section exactly as the
 * parent does, then reads "vips" from the enclosing object rather than from inside that section.
 * If reading "vips" fails, the error is logged and userIds becomes null.
 */
package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.util.JsonParserUtils;
import com.garbelix.util.LogUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class EventLimitWithIGXIDConfig extends EventLimitConfig {
    private static final String TAG = "EventLimitWithIGXIDConfig";

    public String[] userIds;

    public EventLimitWithIGXIDConfig(String name) {
        super(name);
    }

    @Override
    public void generate(JSONObject obj, String key_name) {
        super.generate(obj, key_name);
        // userIds is replaced on every call, even when the named section is absent.
        userIds = getIGXIDs(obj);
    }

    private static String[] getIGXIDs(JSONObject config) {
        try {
            return JsonParserUtils.getStringArrayFromJson(config, "vips");
        } catch(Exception ex) {
            LogUtils.e(TAG, "",ex);
            return null;
        }
    }

    @Override
    public String toString() {
        return name + "{" +
                " eventNameFilters=" + Arrays.toString(eventNameFilters) +
                ", maxRecordCount=" + maxRecordCount +
                ", maxCacheSize=" + maxCacheSize +
                ", sendInternal=" + sendInternal +
                ", eventLevel=" + eventLevel +
                ", IGXIDs=" + Arrays.toString(userIds) +
                "}";
    }
}
