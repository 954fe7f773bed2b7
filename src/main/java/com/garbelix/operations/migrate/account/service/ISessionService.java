package com.garbelix.operations.migrate.account.service;

/**
 * The member service calls of a session.
 */
public interface ISessionService {

    /**
     * Exchanges the access key for a web SSO token.
     */
    void requestSSOToken(String accessKey, RequestSSOTokenListener listener);
}
