package com.garbelix.sdk.account.service;

/**
 * Gets web SSO tokens for an access key.
 */
public interface GPCSessionService {
    /**
     * The listener gets a token issued for this access key, or an exception.
     */
    void requestSSOToken(String accessToken, RequestSSOTokenListener listener);
}
