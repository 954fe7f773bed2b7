package com.garbelix.sdk.apprating.service;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.apprating.GPCFeedbackResultListener;

/**
 * Both calls report through their listener rather than a return value, so the result may arrive
 * after the call returns.
 */
public interface AppRatingService {

    /**
     * Sends the player's rating (star) and feedback of the given type to the report center.
     */
    void feedback(String gid, String userId, int star, String type, String content, GPCFeedbackResultListener listener);

    /**
     * Asks which store the game (and the distributor, when given) is rated in.
     */
    void requestDistributorAppStore(GPCConfiguration configuration, String gameId, String distributor,
                                    GPCAppRatingServiceListener listener);
}
