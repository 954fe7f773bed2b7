package com.garbelix.tsh.pay.flow.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCProduct;

import java.util.List;

/**
 * RepaymentV3 turns e into an error code, "" when it is null or none.
 */
public interface IQueryRepaymentProductsListener {

    /**
     * @param hasPurchase whether the player owns a purchase of one of the products
     */
    void onQueried(GPCException e, boolean hasPurchase, List<GPCProduct> products);
}
