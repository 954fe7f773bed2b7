package com.garbelix.ops;

import com.garbelix.tsh.pay.bean.PaymentType;

/**
 * The items store a purchase flow reads: the purchase client takes the product type of a product
 * from the items loaded for the same store.
 */
public class PurchaseFlowListener extends PaymentItemsStore {

    private final PaymentType paymentType;

    /**
     * The payment type is fixed here for the whole life of this store; getPaymentType always
     * returns that same value.
     */
    public PurchaseFlowListener(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }
}
