package com.garbelix.tsh.pay.bean;

/**
 * A repayment product as the ticket page shows it, priced by the store.
 */
public class GPCProduct {

    public String id;
    public String price;
    public String currencySymbol;
    public String currencyCode;
    /**
     * The price times 1,000,000: 990000 stands for 0.99.
     */
    public long priceAmountMicros;
}
