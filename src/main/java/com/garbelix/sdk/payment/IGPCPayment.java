package com.garbelix.sdk.payment;

/**
 * The store payment the game holds: the user it pays for can change after a login.
 */
public interface IGPCPayment {
    /**
     * Called when a login changes the user the payment is for.
     */
    void setUserID(String userID);
}
