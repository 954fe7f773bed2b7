package com.garbelix.sdk.apprating;

import com.garbelix.sdk.GPCConfigurationManager;

/**
 * The game id of the SDK's configuration.
 */
public class GPCAppRatingDefaultCompatProxy implements GPCAppRatingCompatProxy {
    @Override
    public String getGameId() {
        // Read on each call, so a later change of the configuration is seen.
        return GPCConfigurationManager.sharedInstance().configuration().getGameId();
    }
}
