package com.garbelix.tsh.bridge;

/**
 * Hears the steps of the repayments started from the page.
 */
public interface OnBridgeRepaymentInitListener {

    /**
     * @param event     one of RepaymentV3's EVENT_ names
     * @param errorCode "" when the step went well, else the error code
     * @param productId the id of the product being repaid, null when none was asked yet
     */
    void onRepaymentEvent(String event, String errorCode, String productId);
}
