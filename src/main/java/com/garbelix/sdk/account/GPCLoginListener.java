package com.garbelix.sdk.account;

import com.garbelix.sdk.error.GPCException;

/**
 * Told how a login ended: the new current session, or null with the exception.
 */
public interface GPCLoginListener {
    /**
     * When exception reports nothing occurred, session is the current one.
     */
    void onLoginFinished(GPCException exception, GPCSession session);
}
