package com.garbelix.sdk.payment.service.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.service.bean.GPCNotifySubscriptionResult;
import com.garbelix.sdk.payment.service.bean.GPCRequestRetryProfile;

/**
 * Answers SubscriptionService.notifySubscription; the result tells whether the gateway took the
 * purchase and which user it delivered it to.
 */
public interface GPCSubscriptionNotifiedListener {
    /**
     * The retry profile is given when the gateway refused the request and it may be sent again.
     */
    void onResult(GPCException exception, GPCNotifySubscriptionResult result, GPCRequestRetryProfile retryProfile);
}
