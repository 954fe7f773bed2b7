package com.garbelix.sdk.apprating.service;

import com.garbelix.sdk.apprating.GPCDistributorAppStore;
import com.garbelix.sdk.error.GPCException;

/**
 * The answer to AppRatingService.requestDistributorAppStore.
 */
public interface GPCAppRatingServiceListener {
    /**
     * The store is non-null only when the exception is none.
     */
    void onResponse(GPCException exception, GPCDistributorAppStore distributorAppStore);
}
