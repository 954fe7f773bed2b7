package com.garbelix.sdk.account;

/**
 * Told when the player's session has expired and the player must log in again.
 */
public interface GPCLoginDelegate {
    /**
     * The session passed is the one that expired, not a new one.
     */
    void onSessionExpired(GPCSession session);
}
