package com.garbelix.sdk.push.service;

import android.content.Context;

/**
 * The server side of push: the device's registration and the read state of the messages it got.
 */
public interface DeviceService {

    /**
     * status is the read state to store for messageId.
     */
    void markMessage(String messageId, String status, MessageMarkingListener listener);

    /**
     * deviceType is a PushType name such as "FCM", as getPushType returns it.
     */
    void registerDevice(Context context, String gameId, String deviceType, String deviceRegisteredId,
                        String deviceOldRegisteredId, String userId, String adid, DeviceRegistrationListener listener);

    void unregisterDevice(String deviceRegisteredId, DeviceUnregistrationListener listener);
}
