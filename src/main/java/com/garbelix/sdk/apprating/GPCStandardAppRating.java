package com.garbelix.sdk.apprating;

import android.content.Context;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.utils.factory.MiscFactory;

/**
 * The full rating flow: the player rates in the store after a confirmation, or sends the rating
 * with feedback to the game's report center.
 */
public class GPCStandardAppRating {

    private final GPCDistributorAppStore distributorAppStore;
    private final GPCAppRatingCompatProxy compatProxy;

    public GPCStandardAppRating(GPCDistributorAppStore distributorAppStore, GPCAppRatingCompatProxy compatProxy) {
        this.distributorAppStore = distributorAppStore;
        this.compatProxy = compatProxy;
    }

    /**
     * Asks the player first; the store opens on OK.
     */
    public void openStore(Context context, GPCDistributorAppStore.AppRatingConfirmationListener listener) {
        distributorAppStore.openStoreWithConfirmation(context, listener);
    }

    /**
     * Sends the rating as the current session's user; every text must be non-empty and a user
     * logged in, or the service throws.
     */
    public void feedback(int star, String type, String content, GPCFeedbackResultListener listener) {
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // Without a session the user id is empty rather than null; the service decides what an
        // empty id means.
        String userId = session == null ? "" : session.getUserId();
        // The game id comes from the proxy, so a game may rate under an id other than the
        // configuration's.
        MiscFactory.getAppRatingService().feedback(compatProxy.getGameId(), userId, star, type, content, listener);
    }
}
