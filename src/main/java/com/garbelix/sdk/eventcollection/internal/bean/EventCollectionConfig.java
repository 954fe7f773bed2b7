/*
 * Parses event-collection settings from a server response into layered limit configs, then answers
 * each setting by falling back from the most specific layer to the least. create builds a config
 * whose defaultConfig holds built-in values, and generate fills the global, sdk, sdk-version,
 * game, game-version and user layers from the "ec"/"v1" JSON. SDK and game getters try the version
 * layer, then sdk or game, then global, then the defaults. User getters consult only the user
 * layer and the defaults. Mode is derived separately from the "streams" array and a flag bit.
 */
package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.util.DataInterchangeFormatUtils;
import com.garbelix.util.LogUtils;
import com.garbelix.util.VersionUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCollectionConfig implements Serializable {
    private static final String TAG = "EventCollectionConfig";

    /**
     * Equal to EventLimitConfig.MAX_LEVEL, so by default every level bit that config allows is
     * enabled.
     */
    public static final int DEFAULT_LEVEL = 0x1FF;
    public static final int DEFAULT_CACHE_SIZE = 1;
    public static final int DEFAULT_SEND_INTERNAL = 30;
    public static final int DEFAULT_RECORD_COUNT = 1;

    public enum Mode {
        Normal(0),
        OnlyRecord(1),
        Close(2);

        private int value = 0;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 and 2 map to OnlyRecord and Close; 0 and any unknown value fall back to Normal.
         */
        public static Mode getMode(int value) {
            switch (value) {
                case 1:
                    return OnlyRecord;
                case 2:
                    return Close;
                default:
                    return Normal;
            }
        }
    }

    public Mode mode = Mode.Normal;

    /**
     * defaultConfig is never filled from JSON; the constructor gives it concrete values so every
     * fallback chain ends with a usable value.
     */
    private EventLimitConfig defaultConfig = new EventLimitConfig("default");
    private EventLimitConfig common = new EventLimitConfig("common");

    private EventLimitConfig sdk = new EventLimitConfig("sdk");
    private EventLimitConfig currentSDKVersion = new EventLimitConfig("current SDK Version");

    private EventLimitConfig game = new EventLimitConfig("game");
    private EventLimitConfig currentGameVersion = new EventLimitConfig("current Game Version");

    /**
     * Filled from the "user" section plus the top-level "vips" list of user ids.
     */
    private EventLimitWithIGXIDConfig currentIGXID = new EventLimitWithIGXIDConfig("current Users");
    /**
     * The parsed layers keep their -1 "unset" markers until generate runs, so getters fall through
     * to these defaults. eventNameFilters stays null, so the filter getters can return null.
     */
    public EventCollectionConfig() {
        defaultConfig.eventNameFilters = null;
        defaultConfig.maxRecordCount = DEFAULT_RECORD_COUNT;
        defaultConfig.maxCacheSize = DEFAULT_CACHE_SIZE;
        defaultConfig.sendInternal = DEFAULT_SEND_INTERNAL;
        defaultConfig.eventLevel = DEFAULT_LEVEL;

        defaultConfig.isSDKDetail = EventLimitConfig.OFF;
        defaultConfig.isPerformanceSnapshot = EventLimitConfig.ON;;
        defaultConfig.performanceSnapshotTimesCap = 50;
        defaultConfig.isUserPreferences = EventLimitConfig.ON;
    }

    /**
     * The JSONException comes from parsing the "v1" text. Errors inside a single section are
     * logged by EventLimitConfig.generate and leave that layer unset instead.
     */
    public static EventCollectionConfig create(String config, String version) throws JSONException {
        EventCollectionConfig eventCollectionConfig = new EventCollectionConfig();
        eventCollectionConfig.generate(config, version);
        return eventCollectionConfig;
    }

    /**
     * str_config is the whole response: the limits live in JSON text nested under "ec" then "v1",
     * while getMode reads "flags" from the outer response. Version layers use composed keys; for
     * example, a game version "1.2" reads the section "game-1.2".
     */
    private void generate(String str_config, String version) throws JSONException {
        String field_ec = DataInterchangeFormatUtils.getValueByKeyFromJson(str_config, "ec");
        String field_v1 = DataInterchangeFormatUtils.getValueByKeyFromJson(field_ec, "v1");
        JSONObject object = new JSONObject(field_v1);

        mode = getMode(str_config, object);

        common.generate(object, "global");

        sdk.generate(object, "sdk");
        currentSDKVersion.generate(object, "sdk-" + VersionUtil.getSDKVersion());

        game.generate(object, "game");
        currentGameVersion.generate(object, "game-" + version);

        currentIGXID.generate(object, "user");
    }

    /**
     * A missing or empty "streams" array gives Close whatever the flags say; otherwise bit 0 of
     * flags.sdk decides. For example, with streams present, flags.sdk = 3 gives 3 & 1 = 1, which
     * is OnlyRecord, and flags.sdk = 2 gives Normal.
     */
    private static Mode getMode(String str_config, JSONObject config) {
        int flags = getFlags(str_config);

        JSONArray streams = null;
        try {
            streams = config.getJSONArray("streams");
        } catch(Exception ex) {
            LogUtils.e(TAG, "",ex);
        }

        if(streams == null || streams.length() == 0)
            return Mode.Close;
        else if((flags & 0x1) == 0x1)
            return Mode.OnlyRecord;
        else
            return Mode.Normal;
    }

    /**
     * Any parse failure leaves flags at 0, which means Normal mode whenever streams exist.
     */
    private static int getFlags(String str_rsp) {
        int flags = 0;
        try {
            JSONObject obj = new JSONObject(str_rsp);
            JSONObject inner_obj = obj.getJSONObject("flags");
            flags = inner_obj.getInt("sdk");
        } catch(Exception ex) {
            LogUtils.e(TAG, "",ex);
        }
        return flags;
    }

    /**
     * User-layer getters fall back straight to the built-in defaults and skip the global, sdk and
     * game layers.
     */
    public int getCurrentIGXIDEventLevel() {
        return currentIGXID.isEventLevelValid() ? currentIGXID.eventLevel : defaultConfig.eventLevel;
    }

    public int getCurrentIGXIDMaxCacheSize() {
        return currentIGXID.isMaxCacheSizeValid() ? currentIGXID.maxCacheSize : defaultConfig.maxCacheSize;
    }

    public int getCurrentIGXIDMaxRecordCount() {
        return currentIGXID.isMaxRecordCountValid() ? currentIGXID.maxRecordCount : defaultConfig.maxRecordCount;
    }

    public int getCurrentIGXIDSDKDetaiEnable() {
        return currentIGXID.isSDKDetailValid() ? currentIGXID.isSDKDetail : defaultConfig.isSDKDetail;
    }
    /**
     * Tries the sdk-version layer, then sdk, then global, then the default OFF.
     */
    public int getSDKDetaiEnable() {
        return currentSDKVersion.isSDKDetailValid() ? currentSDKVersion.isSDKDetail : (sdk.isSDKDetailValid() ? sdk.isSDKDetail : (common.isSDKDetailValid() ? common.isSDKDetail:defaultConfig.isSDKDetail));
    }

    public int getCurrentIGXIDSendInternal() {
        return currentIGXID.isSendInternalValid() ? currentIGXID.sendInternal : defaultConfig.sendInternal;
    }

    /**
     * No fallback applies: this is null when "vips" is absent or unreadable.
     */
    public String[] getCurrentIGXIDs() {
        return currentIGXID.userIds;
    }

    public String[] getCurrentUserIdEventNameFilters() {
        return currentIGXID.isEventNameFiltersValid() ? currentIGXID.eventNameFilters : defaultConfig.eventNameFilters;
    }

    /**
     * Example: if "game-1.2" has no "levels", "game" has levels 7 and "global" has 3, the result
     * is 7. If none of the three sets levels, the result is 0x1FF.
     */
    public int getGameEventLevel() {
        return currentGameVersion.isEventLevelValid() ? currentGameVersion.eventLevel : (game.isEventLevelValid() ? game.eventLevel : (common.isEventLevelValid() ? common.eventLevel : defaultConfig.eventLevel));
    }

    /**
     * Unlike the numeric game getters, name filters skip the "game" layer and go from the version
     * layer straight to global.
     */
    public String[] getGameEventNameFilters() {
        return currentGameVersion.isEventNameFiltersValid() ? currentGameVersion.eventNameFilters : (common.isEventNameFiltersValid() ? common.eventNameFilters : defaultConfig.eventNameFilters);
    }

    public int getGameMaxCacheSize() {
        return currentGameVersion.isMaxCacheSizeValid() ? currentGameVersion.maxCacheSize : (game.isMaxCacheSizeValid() ? game.maxCacheSize : (common.isMaxCacheSizeValid() ? common.maxCacheSize : defaultConfig.maxCacheSize));
    }

    public int getGameMaxRecordCount() {
        return currentGameVersion.isMaxRecordCountValid() ? currentGameVersion.maxRecordCount : (game.isMaxRecordCountValid() ? game.maxRecordCount : (common.isMaxRecordCountValid() ? common.maxRecordCount : defaultConfig.maxRecordCount));
    }

    public int getGameSendInternal() {
        return currentGameVersion.isSendInternalValid() ? currentGameVersion.sendInternal : (game.isSendInternalValid() ? game.sendInternal : (common.isSendInternalValid() ? common.sendInternal : defaultConfig.sendInternal));
    }

    public int getSDKEventLevel() {
        return currentSDKVersion.isEventLevelValid() ? currentSDKVersion.eventLevel : (sdk.isEventLevelValid() ? sdk.eventLevel : (common.isEventLevelValid() ? common.eventLevel : defaultConfig.eventLevel));
    }

    /**
     * Like the game filters, these skip the "sdk" layer and go from the sdk-version layer straight
     * to global.
     */
    public String[] getSDKEventNameFilters() {
        return currentSDKVersion.isEventNameFiltersValid() ? currentSDKVersion.eventNameFilters : (common.isEventNameFiltersValid() ? common.eventNameFilters : defaultConfig.eventNameFilters);
    }

    public int getSDKMaxCacheSize() {
        return currentSDKVersion.isMaxCacheSizeValid() ? currentSDKVersion.maxCacheSize : (sdk.isMaxCacheSizeValid() ? sdk.maxCacheSize : (common.isMaxCacheSizeValid() ? common.maxCacheSize : defaultConfig.maxCacheSize));
    }

    public int getSDKMaxRecordCount() {
        return currentSDKVersion.isMaxRecordCountValid() ? currentSDKVersion.maxRecordCount : (sdk.isMaxRecordCountValid() ? sdk.maxRecordCount : (common.isMaxRecordCountValid() ? common.maxRecordCount : defaultConfig.maxRecordCount));
    }

    public int getSDKSendInternal() {
        return currentSDKVersion.isSendInternalValid() ? currentSDKVersion.sendInternal : (sdk.isSendInternalValid() ? sdk.sendInternal : (common.isSendInternalValid() ? common.sendInternal : defaultConfig.sendInternal));
    }

    /**
     * The snapshot and preference switches only look at the user layer, so their defaults are ON
     * with a cap of 50 unless "user" overrides them.
     */
    public int getPerformanceSnapshotEnable() {
        return currentIGXID.isPerformanceSnapshotValid() ? currentIGXID.isPerformanceSnapshot : defaultConfig.isPerformanceSnapshot;
    }
    public int getPerformanceSnapshotTimesCapEnable() {
        return currentIGXID.isPerformanceSnapshotTimesCapValid() ? currentIGXID.performanceSnapshotTimesCap : defaultConfig.performanceSnapshotTimesCap;
    }

    public int getUserPreferencesEnable() {
        return currentIGXID.isUserPreferencesValid() ? currentIGXID.isUserPreferences : defaultConfig.isUserPreferences;
    }

    /**
     * Prints mode as its int value followed by each parsed layer; defaultConfig is not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mode:").append(mode.getValue()).append("\n");
        builder.append(common.toString()).append("\n");
        builder.append(sdk.toString()).append("\n");
        builder.append(currentSDKVersion.toString()).append("\n");
        builder.append(game.toString()).append("\n");
        builder.append(currentGameVersion.toString()).append("\n");
        builder.append(currentIGXID.toString()).append("\n");
        return builder.toString();
    }
}
