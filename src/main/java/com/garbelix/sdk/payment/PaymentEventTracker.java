/*
 * Logs a payment event at info level as "event (type name)", with empty parentheses when the
 * payment type is null.
 */
package com.garbelix.sdk.payment;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.util.LogUtils;

/**
 * Records the payment's events in the log.
 */
public class PaymentEventTracker {
    private static final String TAG = "PaymentEventTracker";

    public static void track(String event, GPCSDKConstant.PaymentType paymentType) {
        LogUtils.i(TAG, event + " (" + (paymentType == null ? "" : paymentType.getName()) + ")");
    }
}
