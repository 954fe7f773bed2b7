// Stand-in for RuStore billing's RuStoreBillingClientFactory: only the members this project calls.
package ru.rustore.sdk.billingclient;

import android.content.Context;

import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLoggerFactory;

public final class RuStoreBillingClientFactory {
    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    private RuStoreBillingClientFactory() {
    }

    /**
     * Unlike the SDK's factory, this one ignores the context, the deeplink scheme and the theme
     * provider.
     */
    public RuStoreBillingClient create(Context context, final String consoleApplicationId, String deeplinkScheme,
                                       Object themeProvider, ExternalPaymentLoggerFactory externalPaymentLoggerFactory,
                                       boolean debugLogs) {
        if (debugLogs && externalPaymentLoggerFactory != null) {
            externalPaymentLoggerFactory.create("RuStoreBillingClient").d(null, () -> "client of app " + consoleApplicationId);
        }
        return new RuStoreBillingClient();
    }
}
