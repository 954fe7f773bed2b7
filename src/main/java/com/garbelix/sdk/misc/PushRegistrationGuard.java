package com.garbelix.sdk.misc;

import android.content.Context;

import com.garbelix.sdk.push.GPCPushNotificationProfile;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stops a push registration that the server already has: the push profile holds what the last
 * successful registration sent, so the same game, user and token again (from the same app
 * version) is not sent, while a new one, or one whose earlier attempt failed, is. After reset the
 * next registration is sent whatever the profile holds.
 */
public class PushRegistrationGuard {
    private static final String TAG = "PushRegistrationGuard";

    private final Context context;
    private final GPCPushNotificationProfile profile;
    private final AtomicBoolean forced = new AtomicBoolean(false);

    public PushRegistrationGuard(Context context) {
        this.context = context;
        this.profile = new GPCPushNotificationProfile(context);
    }

    public boolean canRegister(String gameId, String userId, String token) {
        // getAndSet clears the flag in the same step, so one reset lets exactly one registration
        // through, even when callers race.
        if (forced.getAndSet(false)) {
            LogUtils.d(TAG, "registration forced after reset");
            return true;
        }
        // The app version is part of the match, so after an app update the same game, user and
        // token are sent again.
        return !profile.isRegistered(gameId, userId, token, DeviceUtil.getAppVersionCode(context));
    }

    public void reset() {
        forced.set(true);
    }
}
