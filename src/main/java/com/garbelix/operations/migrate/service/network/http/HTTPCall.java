package com.garbelix.operations.migrate.service.network.http;

import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;

/**
 * One request. execute blocks, so it must stay off the main thread, where Android refuses network
 * access.
 */
public interface HTTPCall {

    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Runs the request on the network executor; the callback is called on the thread that made
     * the call (its looper), or on the main thread.
     */
    void enqueue(HTTPCallback callback);

    /**
     * Runs the request on the calling thread and returns the server's answer; a request that got
     * no answer throws its HTTPException.
     */
    HTTPResponse execute() throws HTTPException;
}
