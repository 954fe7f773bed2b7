package com.garbelix.sdk.service.network.http;

/**
 * One call per request, made by HTTPClient.request. Run it with enqueue or with execute.
 */
public interface HTTPCall {

    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Runs the request on the network executor; the callback is called on the thread that made
     * the call (its looper), or on the main thread.
     */
    void enqueue(HTTPCallback callback);

    /**
     * Runs the request on the calling thread. Failures come back in the result, not as throws.
     */
    HTTPResult execute();
}
