// Stand-in for RuStore billing's ExternalPaymentLoggerFactory: only the members this project calls.
package ru.rustore.sdk.billingclient.provider.logger;

public interface ExternalPaymentLoggerFactory {
    ExternalPaymentLogger create(String tag);
}
