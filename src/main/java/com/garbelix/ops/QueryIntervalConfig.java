package com.garbelix.ops;

import android.app.Activity;

import com.garbelix.operations.utils.LogUtils;
import com.garbelix.util.PropertiesUtil;

/**
 * The repayment's settings in the app's settings asset (PropertiesUtil.PROPERTIES_FILE), as the
 * payment's PaymentConfig reads them.
 */
public class QueryIntervalConfig {
    private static final String TAG = "QueryIntervalConfig";
    private static final String QUERY_PURCHASES_INTERVAL = "payment.query_purchases_interval";

    private final Activity activity;

    public QueryIntervalConfig(Activity activity) {
        this.activity = activity;
    }

    /**
     * Seconds between two queries of the owned purchases; 0 when the settings give none.
     */
    public int getQueryInterval() {
        // The value is read from the settings again on every call. Surrounding spaces are trimmed,
        // so " 15 " gives 15, and a missing key gives 0.
        String value = PropertiesUtil.getProperties(activity).getProperty(QUERY_PURCHASES_INTERVAL, "0").trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A value like "10s" or "1.5" is logged and counts as no interval. A negative number
            // is returned unchanged.
            LogUtils.e(TAG, QUERY_PURCHASES_INTERVAL + " is not a number:" + value);
            return 0;
        }
    }
}
