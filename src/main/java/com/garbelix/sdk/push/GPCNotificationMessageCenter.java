package com.garbelix.sdk.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garbelix.util.LogUtils;

/**
 * How the app takes the push messages that reach it.
 */
public class GPCNotificationMessageCenter {
    private static final String TAG = "GPCNotificationMessageCenter";

    /**
     * Built once, eagerly. Config holds no state, so each isCustomHandle call reads the manifest
     * again.
     */
    private static final GPCNotificationMessageCenter INSTANCE = new GPCNotificationMessageCenter();

    private final Config config = new Config();

    public static GPCNotificationMessageCenter sharedInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        /**
         * Application meta-data of the app's manifest: true when the app shows the messages itself,
         * so that the SDK only broadcasts them to it.
         */
        private static final String CUSTOM_HANDLE = "com.garbelix.sdk.push.CUSTOM_HANDLE";

        public boolean isCustomHandle(Context context) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing meta-data block or key gives false, so the SDK shows the messages
                // itself.
                return info.metaData != null && info.metaData.getBoolean(CUSTOM_HANDLE, false);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(TAG, "isCustomHandle", e);
                // The app's own package should always be found; if it is not, the SDK handles the
                // messages.
                return false;
            }
        }
    }
}
