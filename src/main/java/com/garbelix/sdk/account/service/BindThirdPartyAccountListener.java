package com.garbelix.sdk.account.service;

import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserBindingProfile;
import com.garbelix.sdk.error.GPCException;

/**
 * The end of a binding: the new binding, or, when the third-party account is bound to another
 * user already, that user's id.
 */
public interface BindThirdPartyAccountListener {
    /**
     * Read boundUserId when the third-party account belongs to another user, and profile
     * otherwise, on success.
     */
    void onComplete(GPCException exception, String boundUserId, GPCUserBindingProfile profile);
}
