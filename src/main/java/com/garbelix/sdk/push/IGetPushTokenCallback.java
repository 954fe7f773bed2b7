package com.garbelix.sdk.push;

/**
 * Receives the push token that a provider obtained.
 */
public interface IGetPushTokenCallback {

    /**
     * For FCM this is called only when Firebase returned a token.
     */
    void onGot(String token);
}
