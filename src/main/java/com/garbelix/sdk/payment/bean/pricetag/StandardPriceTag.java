package com.garbelix.sdk.payment.bean.pricetag;

import com.garbelix.sdk.payment.bean.price.BaseStandardPrice;
import com.garbelix.sdk.payment.utils.PaymentLocalize;

/**
 * The price text of standard prices the server has just sent.
 */
public class StandardPriceTag extends BaseStandardPriceTag {

    public StandardPriceTag(int itemId, BaseStandardPrice standardPrice, PaymentLocalize paymentLocalize) {
        // All price text logic is in BaseStandardPriceTag; this type only marks prices that are
        // fresh from the server.
        super(itemId, standardPrice, paymentLocalize);
    }
}
