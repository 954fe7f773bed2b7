/*
 * Supplies the game id from the shared configuration and the user id from the current session.
 * Both singletons are read on every call, so the results follow later configuration or session
 * changes.
 */
package com.garbelix.sdk.eventcollection.internal;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.eventcollection.GPCEventCollectionCompatProxy;

public final class GPCEventCollectionDefaultCompatProxy implements GPCEventCollectionCompatProxy {
    @Override
    public String getGameId() {
        return GPCConfigurationManager.sharedInstance().configuration().getGameId();
    }

    @Override
    public String getUserID() {
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // With no active session this returns null, so callers must accept a missing user id.
        if (session != null) {
            return session.getUserId();
        } else {
            return null;
        }
    }
}
