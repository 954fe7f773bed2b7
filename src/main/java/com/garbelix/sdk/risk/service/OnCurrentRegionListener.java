package com.garbelix.sdk.risk.service;

import com.garbelix.sdk.error.GPCException;

/**
 * The region, or null with the exception.
 */
public interface OnCurrentRegionListener {
    /**
     * Check the exception before using region, which is then null.
     */
    void onComplete(GPCException exception, String region);
}
