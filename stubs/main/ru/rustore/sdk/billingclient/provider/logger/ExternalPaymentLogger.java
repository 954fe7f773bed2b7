// Stand-in for RuStore billing's ExternalPaymentLogger: only the members this project calls.
package ru.rustore.sdk.billingclient.provider.logger;

import kotlin.jvm.functions.Function0;

public interface ExternalPaymentLogger {
    void d(Throwable throwable, Function0<String> message);

    void e(Throwable throwable, Function0<String> message);

    void i(Throwable throwable, Function0<String> message);

    void v(Throwable throwable, Function0<String> message);

    void w(Throwable throwable, Function0<String> message);
}
