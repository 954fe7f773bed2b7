package com.garbelix.sdk.payment.bean;

/**
 * How the store should make a purchase: the player's account, and for a subscription that replaces another
 * one (type 1) the old purchase's token and the replacement mode; the offer to buy.
 */
public class GPCPaymentParams {
    /**
     * Empty until the engine sets it to the current user id, just before the store query that
     * starts a purchase.
     */
    private String accountId = "";
    private int type;
    /**
     * Null until set; only subscriptions get one, and plain purchases leave it null.
     */
    private String offerToken;
    private String oldPurchaseToken;
    /**
     * -1 means unset, so the store's default replacement mode applies.
     */
    private int prorationMode = -1;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * 0 a plain purchase, 1 a subscription that replaces the one of getOldPurchaseToken.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public String getOldPurchaseToken() {
        return oldPurchaseToken;
    }

    public void setOldPurchaseToken(String oldPurchaseToken) {
        this.oldPurchaseToken = oldPurchaseToken;
    }

    /**
     * Below 0 when not set (the store's default).
     */
    public int getProrationMode() {
        return prorationMode;
    }
}
