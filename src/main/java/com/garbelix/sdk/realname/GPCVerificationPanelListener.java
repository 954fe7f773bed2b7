package com.garbelix.sdk.realname;

/**
 * Told when the real-name verification panel has closed (the player may have verified: ask for
 * the state again).
 */
public interface GPCVerificationPanelListener {
    /**
     * Carries no result, whether the player verified or closed the panel.
     */
    void onPanelClosed();
}
