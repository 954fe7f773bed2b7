package com.garbelix.operations.migrate.service.network.http.request;

/**
 * Told how much of a request body has been written.
 */
public interface HTTPRequestWriteListener {

    /**
     * Values run up to 100. 100 means the whole body has been written.
     */
    void onWritePercent(int percent);
}
