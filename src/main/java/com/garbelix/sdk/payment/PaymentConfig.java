package com.garbelix.sdk.payment;

import android.app.Activity;

import com.garbelix.util.LogUtils;
import com.garbelix.util.PropertiesUtil;

/**
 * The payment's settings in the app's settings asset (PropertiesUtil.PROPERTIES_FILE).
 */
public class PaymentConfig {
    private static final String TAG = "PaymentConfig";
    private static final String QUERY_PURCHASES_INTERVAL = "payment.query_purchases_interval";

    private final Activity activity;

    public PaymentConfig(Activity activity) {
        this.activity = activity;
    }

    /**
     * Seconds between two queries of the owned purchases; 0 when the settings give none.
     */
    public int getQueryPurchasesInterval() {
        // A missing key reads as "0". The value is trimmed before parsing, so " 30 " gives 30.
        String value = PropertiesUtil.getProperties(activity).getProperty(QUERY_PURCHASES_INTERVAL, "0").trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LogUtils.e(TAG, QUERY_PURCHASES_INTERVAL + " is not a number:" + value);
            return 0;
        }
    }
}
