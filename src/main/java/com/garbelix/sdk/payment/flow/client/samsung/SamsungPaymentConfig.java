package com.garbelix.sdk.payment.flow.client.samsung;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

/**
 * Samsung IAP settings of the payment.
 */
public class SamsungPaymentConfig {
    /**
     * The mode the Samsung IAP helper runs in: real payments.
     */
    public static HelperDefine.OperationMode IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
}
