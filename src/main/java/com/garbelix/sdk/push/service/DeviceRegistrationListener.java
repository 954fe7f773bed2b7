/*
 * Reports the outcome of a device registration through one exception.
 */
package com.garbelix.sdk.push.service;

import com.garbelix.sdk.error.GPCException;

public interface DeviceRegistrationListener {

    void onDeviceRegistrationFinished(GPCException exception);
}
