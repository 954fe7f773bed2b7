/*
 * Reports the end of promotion initialization with an exception and a GPCPromotionService.
 */
package com.garbelix.sdk.promotion.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.promotion.GPCPromotionService;

public interface GPCInitializationListener {
    void onInitializeFinished(GPCException exception, GPCPromotionService service);
}
