/*
 * Receives the gateway's answer on whether the user may subscribe to a product.
 */
package com.garbelix.sdk.payment.service.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.service.bean.GPCCheckSubscriptionResult;

public interface GPCCheckSubscriptionListener {
    void onResult(GPCException exception, GPCCheckSubscriptionResult result);
}
