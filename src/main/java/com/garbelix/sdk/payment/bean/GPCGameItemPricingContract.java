package com.garbelix.sdk.payment.bean;

/**
 * The terms a price is charged on (a subscription's billing plan); standard prices have none.
 */
public interface GPCGameItemPricingContract {
}
