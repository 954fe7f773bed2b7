/*
 * Whether the gateway took a subscription purchase it was told of.
 */
package com.garbelix.sdk.payment.service.bean;

public enum GPCNotifySubscriptionResultState {
    SUCCESS,
    FAIL
}
