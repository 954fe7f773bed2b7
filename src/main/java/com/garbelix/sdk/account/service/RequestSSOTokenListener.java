package com.garbelix.sdk.account.service;

import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.error.GPCException;

/**
 * The token, or null with the exception; traceId names the request in the server's logs.
 */
public interface RequestSSOTokenListener {
    /**
     * Keep traceId with any failure you report, so the request can be found in the server's logs.
     */
    void onFinished(GPCException exception, GPCSSOToken token, String traceId);
}
