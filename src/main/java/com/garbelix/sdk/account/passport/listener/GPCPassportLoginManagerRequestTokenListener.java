package com.garbelix.sdk.account.passport.listener;

import com.garbelix.sdk.account.passport.bean.GPCPassportTokenResult;
import com.garbelix.sdk.error.GPCException;

/**
 * How a passport login ended: the token, or null with the exception.
 */
public interface GPCPassportLoginManagerRequestTokenListener {
    /**
     * result is null whenever exception tells of a failure, so read it only after checking
     * exception.
     */
    void onLoginGPCPassportResult(GPCException exception, GPCPassportTokenResult result);
}
