/*
 * Copies the purchase values the Play Billing flow needs out of GPCPaymentParams into final fields
 * once, at construction; the getters return these copies, so later changes to the params object
 * are not seen here.
 */
package com.garbelix.sdk.payment;

import com.garbelix.sdk.payment.bean.GPCPaymentParams;

/**
 * The purchase parameters as the Play Billing flow reads them.
 */
public class PurchaseExtraParams {
    private final String accountId;
    private final int type;
    private final String offerToken;
    private final String oldPurchaseToken;
    private final int prorationMode;

    /**
     * params must not be null, since the first getter call on it would throw NullPointerException.
     */
    public PurchaseExtraParams(GPCPaymentParams params) {
        this.accountId = params.getAccountId();
        this.type = params.getType();
        this.offerToken = params.getOfferToken();
        this.oldPurchaseToken = params.getOldPurchaseToken();
        this.prorationMode = params.getProrationMode();
    }

    public String getAccountId() {
        return accountId;
    }

    public int getType() {
        return type;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public String getOldPurchaseToken() {
        return oldPurchaseToken;
    }

    public int getProrationMode() {
        return prorationMode;
    }
}
