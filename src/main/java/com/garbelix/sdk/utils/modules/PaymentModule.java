package com.garbelix.sdk.utils.modules;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.payment.PaymentItemsCache;

import java.util.EnumMap;
import java.util.Map;

/**
 * The payment's shared state: one items cache per payment type, so that every GPCPayment of a type finds the
 * items loaded last.
 */
public class PaymentModule {
    private final Map<GPCSDKConstant.PaymentType, PaymentItemsCache> itemsCaches = new EnumMap<>(GPCSDKConstant.PaymentType.class);

    /**
     * Synchronized so two first callers of one type never get different caches; a cache, once
     * made, stays for the module's life.
     */
    public synchronized PaymentItemsCache getPaymentItemsCacheManager(GPCSDKConstant.PaymentType paymentType) {
        PaymentItemsCache cache = itemsCaches.get(paymentType);
        if (cache == null) {
            cache = new PaymentItemsCache();
            itemsCaches.put(paymentType, cache);
        }
        return cache;
    }
}
