package com.garbelix.sdk.service.request.prefixe;

/**
 * requestError is the HTTP status, or the transport error's code (900-902 when the link itself
 * failed); businessErrorCode is 0 on success.
 */
public class ServiceCallError {

    public int requestError;
    public int businessErrorCode;
    public String message;

    public ServiceCallError(int requestError, int businessErrorCode, String message) {
        this.requestError = requestError;
        this.businessErrorCode = businessErrorCode;
        this.message = message;
    }

    /**
     * Only the business code counts: an HTTP or transport error with businessErrorCode 0 is not
     * occurred.
     */
    public boolean isOccurred() {
        return businessErrorCode != 0;
    }
}
