package com.garbelix.sdk.push.bean;

/**
 * The push services a device can be registered with; the name is the type sent to the server.
 */
public enum PushType {
    /**
     * Renaming a constant changes the type string sent to the server.
     */
    FCM,
    ADM
}
