/*
 * Reports the outcome of a device unregistration through one exception.
 */
package com.garbelix.sdk.push.service;

import com.garbelix.sdk.error.GPCException;

public interface DeviceUnregistrationListener {

    void onDeviceUnregistrationFinished(GPCException exception);
}
