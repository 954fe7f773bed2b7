package com.garbelix.sdk.blacklistedword.listener;

import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentConst;

/**
 * Lets the game replace the user's policy before content is checked.
 */
public interface GPCDetectGameTacticsListener {
    /**
     * Returns the policy to use; returning the given type keeps it unchanged.
     */
    GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType onComplete(
            GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType type);
}
