package com.garbelix.sdk.realname.service;

/**
 * Asks the server for a player's real-name state.
 */
public interface RealNameVerificationService {
    /**
     * ssoToken, userId and gameId together name the player whose state is asked.
     */
    void requestState(String ssoToken, String userId, String gameId, VerificationStateListener listener);
}
