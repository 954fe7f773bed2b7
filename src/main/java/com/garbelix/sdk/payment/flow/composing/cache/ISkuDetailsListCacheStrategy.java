package com.garbelix.sdk.payment.flow.composing.cache;

import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;

import java.util.List;

/**
 * Where the store's product details may be written for a later start.
 */
public interface ISkuDetailsListCacheStrategy {
    /**
     * The conditional form of writeCache; canWrite tells whether a write may happen.
     */
    void writeCacheIfNeed(List<GPCPaymentClientSkuDetails> skuDetailsList);

    boolean canWrite();

    void writeCache(List<GPCPaymentClientSkuDetails> skuDetailsList);
}
