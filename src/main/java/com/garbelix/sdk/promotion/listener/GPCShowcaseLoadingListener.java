package com.garbelix.sdk.promotion.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.promotion.bean.GPCShowcase;

/**
 * Check the exception before the showcase, so that a null is not read.
 */
public interface GPCShowcaseLoadingListener {
    /**
     * The showcase is non-null only when the exception is none.
     */
    void onShowcaseLoaded(GPCException exception, GPCShowcase showcase);
}
