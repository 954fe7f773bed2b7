/*
 * Six callbacks, each with the exception and the item concerned; RepaymentV3 forwards each one to
 * the page under the matching EVENT_ name, for example onGatewayFailed as "gateway_failed".
 */
package com.garbelix.tsh.pay.flow.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCRepaymentItem;

/**
 * The steps of a repayment as the app hears them.
 */
public interface IRepaymentListener {

    void onTransactionPurchaseFailed(GPCException e, GPCRepaymentItem item);

    void onGatewayFailed(GPCException e, GPCRepaymentItem item);

    void onTransactionPurchaseFinished(GPCException e, GPCRepaymentItem item);

    void onRepaymentFailed(GPCException e, GPCRepaymentItem item);

    void onTransactionPurchasePurchased(GPCException e, GPCRepaymentItem item);

    void onTransactionPurchasePurchasing(GPCException e, GPCRepaymentItem item);
}
