package com.garbelix.sdk.push;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.util.LocalStorage;

/**
 * What the last successful push registration sent to the server: user, token, game and app
 * version. An unregistration stores them empty.
 */
public class GPCPushNotificationProfile {
    private static final String PROFILE = "gpc_push_notification_profile";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_APP_VERSION = "app_version";

    private final LocalStorage storage;

    public GPCPushNotificationProfile(Context context) {
        // All four values share one store under PROFILE.
        this.storage = new LocalStorage(context, PROFILE);
    }

    /**
     * The registered token, "" when none is.
     */
    public String currentRegId() {
        return storage.readString(KEY_REG_ID);
    }

    /**
     * Overwrites all four keys, so a later isRegistered compares them against this one
     * registration.
     */
    public void storePushNotificationInfos(String userId, String regId, String gameId, int appVersion) {
        storage.writeString(KEY_USER_ID, userId);
        storage.writeString(KEY_REG_ID, regId);
        storage.writeString(KEY_GAME_ID, gameId);
        storage.writeInt(KEY_APP_VERSION, appVersion);
    }

    /**
     * Whether the server has this registration: the same token for the same game and user, sent by
     * this version of the app.
     */
    public boolean isRegistered(String gameId, String userId, String regId, int appVersion) {
        // An empty token is never registered. Any change gives false, e.g. version 12 stored and
        // 13 running, or another user logged in.
        return !TextUtils.isEmpty(regId)
                && regId.equals(currentRegId())
                && TextUtils.equals(userId, storage.readString(KEY_USER_ID))
                && TextUtils.equals(gameId, storage.readString(KEY_GAME_ID))
                && appVersion == storage.readInt(KEY_APP_VERSION);
    }
}
