package com.garbelix.tsh.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * The repayment as the ticket page's bridge uses it.
 */
public interface IBridgeRepayment {

    /**
     * In RepaymentV3 a second init only replaces the listener and does not initialize again.
     */
    void init(Activity activity, OnBridgeRepaymentInitListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void queryProducts(OnQueryProductsResultListener listener);

    /**
     * @param cpProductId the id of the product to repay
     */
    void repay(String cpProductId);

    /**
     * Ends the repayment of the page; init may start it again.
     */
    void release();

    void destroy();
}
