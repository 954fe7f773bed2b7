package com.garbelix.operations.migrate.service.network.http;

/**
 * One request's work; run() performs it and keeps its result for getResult().
 */
public class HTTPTask {

    private TaksRunnable runnable;
    /**
     * Volatile so that a thread other than the one that ran run() sees the result. It is null
     * until run() returns.
     */
    private volatile HTTPClientImpl.RequestResult result;

    public HTTPTask(TaksRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        result = runnable.httpRequest();
    }

    public HTTPClientImpl.RequestResult getResult() {
        return result;
    }

    public interface TaksRunnable {
        HTTPClientImpl.RequestResult httpRequest();
    }
}
