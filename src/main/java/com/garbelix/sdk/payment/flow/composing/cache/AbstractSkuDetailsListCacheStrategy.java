/*
 * Writes SKU detail lists to a subclass-defined cache without blocking the caller.
 * writeCacheIfNeed queues a task on AsyncTask's shared serial executor, and that task runs
 * canWrite and then writeCache, one task at a time in submission order.
 */
package com.garbelix.sdk.payment.flow.composing.cache;

import android.os.AsyncTask;

import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.util.LogUtils;

import java.util.List;

public abstract class AbstractSkuDetailsListCacheStrategy implements ISkuDetailsListCacheStrategy {

    public static final String TAG = "AbstractSkuDetailsListCacheStrategy";

    @Override
    public final void writeCacheIfNeed(final List<GPCPaymentClientSkuDetails> skuDetailsList) {
        try {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // canWrite is evaluated when the task runs on the executor thread, not when it
                    // is queued.
                    if (canWrite()) {
                        writeCache(skuDetailsList);
                    }
                }
            });
        } catch (Throwable e) {
            // Only failures while submitting the task land here; anything thrown inside run
            // happens later on the executor thread.
            LogUtils.e(TAG, "", e);
        }
    }
}
