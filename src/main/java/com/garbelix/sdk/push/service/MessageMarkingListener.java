/*
 * Reports the outcome of marking a push message through one exception.
 */
package com.garbelix.sdk.push.service;

import com.garbelix.sdk.error.GPCException;

public interface MessageMarkingListener {

    void onMessageMarkingFinished(GPCException exception);
}
