/*
 * Holds one layer of event limits parsed from a named section of the config JSON. -1, or null for
 * the filters, marks a setting the section did not supply, so EventCollectionConfig can fall back
 * to another layer. generate reads "discarded", "edges", "levels" and per-event switches under
 * "events", each only when present and not null, so a section may override any subset. Exceptions
 * are logged, and fields set before the failure keep their values.
 */
package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.util.JsonParserUtils;
import com.garbelix.util.LogUtils;
import com.garbelix.util.collection.Arrays;

import java.io.Serializable;

import org.json.JSONObject;

public class EventLimitConfig implements Serializable {
    private static final String TAG = "EventLimitConfig";

    /**
     * The valid checks below compare against the literal -1, which is the same sentinel as INVALID
     * and the field initializers.
     */
    public static final int INVALID = -1;
    public static final int MAX_LEVEL = 0x1FF;//1111 1111 1b

    /**
     * The switches are ints rather than booleans so they can also carry the -1 "unset" marker.
     */
    public static final int OFF = 0;
    public static final int ON = 1;

    public String[] eventNameFilters = null;
    public int maxRecordCount = -1;
    public int maxCacheSize = -1;
    public int sendInternal = -1;
    public int eventLevel = -1;
    public String name;
    public int isSDKDetail = -1;
    public int isPerformanceSnapshot = -1;
    public int performanceSnapshotTimesCap = -1;
    public int isUserPreferences = -1;

    public EventLimitConfig(String name) {
        this.name = name;
    }

    /**
     * A missing or JSON-null key_name leaves every field unchanged.
     */
    public void generate(JSONObject obj, String key_name) {
        try {
            if(!obj.isNull(key_name)) {
                JSONObject inner_obj = obj.getJSONObject(key_name);
                if(!inner_obj.isNull("discarded")) {
                    eventNameFilters = JsonParserUtils.getStringArrayFromJson(inner_obj, "discarded");
                }

                if(!inner_obj.isNull("edges")) {
                    // Edges are positional: [maxRecordCount, maxCacheSize, sendInternal]; for
                    // example, [10, 200, 60] sets 10, 200 and 60. An array with fewer than three
                    // entries throws after the earlier assignments, and the catch below logs it so
                    // the remaining keys are not read.
                    int[] edges = JsonParserUtils.getIntArrayFromJson(inner_obj, "edges");
                    if(edges != null && edges.length > 0) {
                        maxRecordCount = edges[0];
                        maxCacheSize = edges[1];
                        sendInternal = edges[2];
                    }
                }

                if(!inner_obj.isNull("levels")) {
                    eventLevel = JsonParserUtils.getIntFromJSON(inner_obj, "levels");
                }
                if(!inner_obj.isNull("events")) {
                    JSONObject inner_obj_obj = inner_obj.getJSONObject("events");
                    // Only an explicit "on" value changes isSDKDetail; an entry without "on"
                    // leaves it unset.
                    if(!inner_obj_obj.isNull("sdk-device-detailed")) {
                        JSONObject inner_inner_obj = inner_obj_obj.getJSONObject("sdk-device-detailed");
                        if(!inner_inner_obj.isNull("on")) {
                            boolean isOn = JsonParserUtils.getBooleanFromJSON(inner_inner_obj, "on");
                            if (isOn) {
                                isSDKDetail = ON;
                            } else {
                                isSDKDetail = OFF;
                            }
                        }
                    }
                    if(!inner_obj_obj.isNull("game-performance_snapshot")) {
                        JSONObject inner_inner_obj = inner_obj_obj.getJSONObject("game-performance_snapshot");
                        if(!inner_inner_obj.isNull("on")) {
                            boolean isOn = JsonParserUtils.getBooleanFromJSON(inner_inner_obj, "on");
                            if (isOn) {
                                isPerformanceSnapshot = ON;
                            } else {
                                isPerformanceSnapshot = OFF;
                            }
                        }
                        // Only positive caps are taken; 0 or a negative value leaves -1, so the
                        // caller's default cap applies.
                        if(!inner_inner_obj.isNull("timesCap")) {
                            int cap = JsonParserUtils.getIntFromJSON(inner_inner_obj, "timesCap");
                            if (cap > 0) {
                                performanceSnapshotTimesCap = cap;
                            }
                        }
                    }
                    if(!inner_obj_obj.isNull("game-user_preferences")) {
                        JSONObject inner_inner_obj = inner_obj_obj.getJSONObject("game-user_preferences");
                        if(!inner_inner_obj.isNull("on")) {
                            boolean isOn = JsonParserUtils.getBooleanFromJSON(inner_inner_obj, "on");
                            if (isOn) {
                                isUserPreferences = ON;
                            } else {
                                isUserPreferences = OFF;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            LogUtils.e(TAG, "",ex);
        }
    }

    /**
     * Filters are judged by the project's Arrays.isValid helper rather than a -1 sentinel.
     */
    public boolean isEventNameFiltersValid() {
        return Arrays.isValid(eventNameFilters);
    }

    /**
     * A -1 read from JSON also counts as unset, so the server cannot send -1 as a real value.
     */
    public boolean isMaxRecordCountValid() {
        return maxRecordCount != -1;
    }

    public boolean isMaxCacheSizeValid() {
        return maxCacheSize != -1;
    }

    public boolean isSendInternalValid() {
        return sendInternal != -1;
    }

    public boolean isEventLevelValid() {
        return eventLevel != -1;
    }

    public boolean isSDKDetailValid() {
        return isSDKDetail != -1;
    }

    public boolean isPerformanceSnapshotValid() {
        return isPerformanceSnapshot != -1;
    }

    public boolean isPerformanceSnapshotTimesCapValid() {
        return performanceSnapshotTimesCap != -1;
    }

    public boolean isUserPreferencesValid() {
        return isUserPreferences != -1;
    }

    /**
     * Only the filters and numeric limits are printed; the event switches and snapshot cap are
     * omitted.
     */
    @Override
    public String toString() {
        return name + "{" +
                "eventNameFilters=" + java.util.Arrays.toString(eventNameFilters) +
                ", maxRecordCount=" + maxRecordCount +
                ", maxCacheSize=" + maxCacheSize +
                ", sendInternal=" + sendInternal +
                ", eventLevel=" + eventLevel +
                "}";
    }
}
