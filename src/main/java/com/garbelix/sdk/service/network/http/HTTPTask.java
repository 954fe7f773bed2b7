package com.garbelix.sdk.service.network.http;

/**
 * One request's work; run() performs it and keeps its attempt for getAttempt().
 */
public class HTTPTask {

    private TaksRunnable runnable;
    /**
     * Volatile so that a thread other than the one running run() sees the result. It is null until
     * run() returns.
     */
    private volatile HTTPClientImpl.RequestAttempt attempt;

    public HTTPTask(TaksRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        attempt = runnable.httpRequest();
    }

    public HTTPClientImpl.RequestAttempt getAttempt() {
        return attempt;
    }

    public interface TaksRunnable {
        HTTPClientImpl.RequestAttempt httpRequest();
    }
}
