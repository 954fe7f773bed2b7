/*
 * Carries why an HTTP request got no response: an HTTPExceptionCode, a cause, and whether a
 * network was seen. That last flag defaults to true until setNetworkAvailable changes it.
 */
package com.garbelix.operations.migrate.service.network.http;

public class HTTPException extends Exception {

    private HTTPExceptionCode error;
    private Throwable throwable;
    private boolean networkAvailable = true;

    public HTTPException(HTTPExceptionCode error, String message) {
        super(message);
        this.error = error;
        // With only a message, a new Exception holding that message becomes the cause, so
        // getThrowable is not null on this path.
        this.throwable = new Exception(message);
    }

    public HTTPException(HTTPExceptionCode error, Throwable throwable) {
        super(throwable);
        this.error = error;
        this.throwable = throwable;
    }

    public HTTPExceptionCode getError() {
        return error;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Whether the device had a network when the request failed (true when it was not checked).
     */
    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }
}
