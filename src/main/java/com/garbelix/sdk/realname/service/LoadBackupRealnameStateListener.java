package com.garbelix.sdk.realname.service;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.misc.CacheEntry;

/**
 * The cached real-name state; null when none could be read.
 */
public interface LoadBackupRealnameStateListener {
    /**
     * A null cacheEntry means no cached state; check it before use.
     */
    void onResult(GPCException exception, CacheEntry cacheEntry);
}
