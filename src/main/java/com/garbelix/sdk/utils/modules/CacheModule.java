package com.garbelix.sdk.utils.modules;

import com.garbelix.sdk.utils.modules.cache.CacheImpl;
import com.garbelix.sdk.utils.modules.cache.ICache;

/**
 * Makes the SDK's file caches.
 */
public class CacheModule {

    /**
     * The cache of agreement-signing answers, in PathModule's agreement-signing directory.
     */
    public ICache createSigningStatusCache() {
        // A new cache object on each call, always over the same directory.
        return new CacheImpl(ModulesManager.pathModule().getAgreementSigningResponseCachePath());
    }
}
