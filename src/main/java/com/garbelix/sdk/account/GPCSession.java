package com.garbelix.sdk.account;

/**
 * A player's login session.
 */
public class GPCSession {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
