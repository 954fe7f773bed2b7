package com.garbelix.tsh.bridge;

import com.garbelix.tsh.pay.bean.GPCProduct;

import java.util.List;

/**
 * Hears the answer to IBridgeRepayment.queryProducts, as RepaymentV3 passes it on.
 */
public interface OnQueryProductsResultListener {

    /**
     * @param errorCode   "" when the products were loaded, else the error code
     * @param hasPurchase whether the player owns a purchase of one of the products
     */
    void onQueryProductsResult(String errorCode, boolean hasPurchase, List<GPCProduct> products);
}
