/*
 * Callback for the end of a purchase acknowledgement, with its outcome as a GPCException.
 */
package com.garbelix.tsh.pay.flow.client.listener;

import com.garbelix.operations.migrate.error.GPCException;

public interface PaymentClientAcknowledgePurchaseListener {

    void onAcknowledgeFinished(GPCException error);
}
