package com.garbelix.tsh.pay.bean;

/**
 * The product a player repays: its id is the card id, which is also the store's product id.
 */
public class GPCRepaymentItem {

    public String id;

    /**
     * RepaymentV3 builds it from the page's product id, unchanged.
     */
    public GPCRepaymentItem(String id) {
        this.id = id;
    }
}
