/*
 * Callback of a store client's setup; the exception tells whether it succeeded.
 */
package com.garbelix.sdk.payment.flow.client.listener;

import com.garbelix.sdk.error.GPCException;

public interface PaymentClientInitializeListener {
    void onInitialized(GPCException exception);
}
