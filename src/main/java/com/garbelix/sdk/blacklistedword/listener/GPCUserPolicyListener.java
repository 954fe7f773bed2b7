package com.garbelix.sdk.blacklistedword.listener;

import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentScenarioPolicy;
import com.garbelix.sdk.error.GPCException;

/**
 * On failure, UserGeneratedContentCacheHelper falls back to Normal and does not cache the result.
 */
public interface GPCUserPolicyListener {
    /**
     * The policy is non-null only when the exception is none.
     */
    void onComplete(GPCException exception, GPCUserGeneratedContentScenarioPolicy policy);
}
