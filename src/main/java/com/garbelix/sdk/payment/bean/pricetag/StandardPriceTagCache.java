package com.garbelix.sdk.payment.bean.pricetag;

import com.garbelix.sdk.payment.bean.price.BaseStandardPrice;
import com.garbelix.sdk.payment.utils.PaymentLocalize;

/**
 * The price text of standard prices from the cached card list.
 */
public class StandardPriceTagCache extends BaseStandardPriceTag {

    public StandardPriceTagCache(int itemId, BaseStandardPrice standardPrice, PaymentLocalize paymentLocalize) {
        // All price text logic is in BaseStandardPriceTag; this type only marks prices read from
        // the cached card list.
        super(itemId, standardPrice, paymentLocalize);
    }
}
