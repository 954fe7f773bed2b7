package com.garbelix.sdk.push;

/**
 * A push provider as the game drives it: started for a user, stopped, and released.
 */
public interface IGPCPushNotification {

    void initialize(String userId);

    void uninitialize();

    void onDestroy();

    /**
     * For FCM this is false without usable Google Play services.
     */
    boolean isSupported();
}
