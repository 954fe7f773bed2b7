package com.garbelix.tsh.pay.bean;

/**
 * The store a repayment is paid in.
 */
public enum PaymentType {
    /**
     * The only value; PaymentItemsComposer hands it to each payment client it makes.
     */
    GOOGLE_PLAY
}
