package com.garbelix.sdk.account;

/**
 * Holds the current login session, null until one is made.
 */
public class GPCSessionManager {
    private static final GPCSessionManager sInstance = new GPCSessionManager();
    private GPCSession currentSession;

    public static GPCSessionManager sharedInstance() {
        return sInstance;
    }

    public GPCSession currentSession() {
        return currentSession;
    }
}
