package com.garbelix.sdk.accountmanagementguideline;

import com.garbelix.sdk.account.GPCSession;

/**
 * Told when the player's session has expired.
 */
public interface GPCAccountManagementGuidelineDelegate {
    /**
     * Receives the session that expired, not the current one.
     */
    void onSessionExpired(GPCSession session);
}
