package com.garbelix.sdk.risk.service;

/**
 * Tells the region (country code) the player connects from.
 */
public interface RiskService {
    void getCurrentRegion(OnCurrentRegionListener listener);

    /**
     * This overload lets the caller bound the lookup by a timeout and a retry count.
     */
    void getCurrentRegion(int timeOut, int retries, OnCurrentRegionListener listener);
}
