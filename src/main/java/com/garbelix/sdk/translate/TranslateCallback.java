package com.garbelix.sdk.translate;

import com.garbelix.sdk.error.GPCException;

import java.util.Map;

/**
 * The answer of TranslationService.request: each text's cache key to its translation.
 */
public interface TranslateCallback {
    /**
     * Keys are cache keys, not texts; generateCacheKeyForSingleText finds a single text's entry.
     */
    void onSuccess(Map<String, String> result);

    void onSuccessFromCache(Map<String, String> result);

    /**
     * httpCode is the answer's status, 0 when there was none.
     */
    void onFailure(int httpCode, GPCException exception);
}
