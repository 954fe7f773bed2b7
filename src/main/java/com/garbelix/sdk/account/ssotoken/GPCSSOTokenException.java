package com.garbelix.sdk.account.ssotoken;

import com.garbelix.sdk.error.GPCException;

/**
 * How getting a web SSO token ended: wraps the exception, none when it succeeded.
 */
public class GPCSSOTokenException {
    private final GPCException exception;

    public GPCSSOTokenException(GPCException exception) {
        // Every call passes straight to the wrapped GPCException. A success wraps one that has not
        // occurred.
        this.exception = exception;
    }

    public boolean isOccurred() {
        return exception.isOccurred();
    }

    public void printReadableUniqueCode() {
        exception.printReadableUniqueCode();
    }

    public GPCException getException() {
        return exception;
    }
}
