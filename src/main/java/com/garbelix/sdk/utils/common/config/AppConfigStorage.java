package com.garbelix.sdk.utils.common.config;

import android.content.Context;

import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.service.appconf.GPCAppConfData;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

/**
 * The last config loaded of each name and type, kept on the device as the fallback for when no
 * server answers.
 */
public class AppConfigStorage {

    private static final String TAG = "AppConfigStorage";
    private static final String FILE = "gpc_app_config";
    private static final String LAST_PRIMARY_CONFIG_NAME = "last_primary_config_name";

    private final Context context;
    private final LocalStorage storage;

    public AppConfigStorage(Context context) {
        this.context = context;
        this.storage = new LocalStorage(context, FILE);
    }

    /**
     * Type before name: name "main" of type 2 is stored as "config_2_main".
     */
    private static String key(String name, int type) {
        return "config_" + type + "_" + name;
    }

    public void saveLocalConfig(String name, GPCAppConfData data) {
        // The type comes from the data, so it must be read back with that same type.
        storage.writeString(key(name, data.getConfigType()), AppConfDataGenerator.toJson(data));
    }

    /**
     * The stored copy, null when there is none. It is a local config, and the server time it
     * came with is not known any more (its time has no timestamp).
     */
    public GPCAppConfData getLocalConfig(String name, int type) {
        GPCAppConfData data = new AppConfDataGenerator(context).create(storage.readString(key(name, type)));
        // Null means nothing usable was stored under this name and type.
        if (data == null) {
            LogUtils.d(TAG, "no local config:" + name + ", type:" + type);
            return null;
        }
        // Marked local so callers can tell it from a server answer.
        data.setLocalConfig(true);
        data.setTime(new GPCEasternStandardTime());
        return data;
    }

    /**
     * Overwrites the name saved before.
     */
    public void saveLastPrimaryConfigName(String name) {
        storage.writeString(LAST_PRIMARY_CONFIG_NAME, name);
    }

    /**
     * "" when no primary config was loaded yet.
     */
    public String getLastPrimaryConfigName() {
        return storage.readString(LAST_PRIMARY_CONFIG_NAME);
    }
}
