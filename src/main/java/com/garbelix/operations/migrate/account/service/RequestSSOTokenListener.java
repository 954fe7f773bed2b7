package com.garbelix.operations.migrate.account.service;

import com.garbelix.operations.migrate.account.ssotoken.SSOToken;
import com.garbelix.operations.migrate.error.GPCException;

/**
 * The token, or null with the exception.
 */
public interface RequestSSOTokenListener {
    void onFinished(GPCException exception, SSOToken token);
}
