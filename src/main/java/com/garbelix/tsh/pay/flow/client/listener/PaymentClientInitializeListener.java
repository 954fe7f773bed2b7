/*
 * Callback for the end of the payment client's setup, with its outcome.
 */
package com.garbelix.tsh.pay.flow.client.listener;

import com.garbelix.operations.migrate.error.GPCException;

public interface PaymentClientInitializeListener {

    void onInitialized(GPCException error);
}
