package com.garbelix.tsh.pay;

/**
 * Supplies the repayment with the id of the user who repays.
 */
public interface RepaymentCompatProxy {

    /**
     * RepaymentDefaultCompatProxy reads this anew from the operations SDK at each call.
     */
    String getUserId();
}
