package com.garbelix.operations.migrate.service.network.http.request;

/**
 * Per-request connection settings. Its timeouts replace the client's; the cache and I/O flags
 * apply when the request enables output.
 */
public class HTTPRequestConfig {

    /**
     * Both timeouts default to 15000 and are the only values the builder leaves untouched besides
     * the flags.
     */
    private int connectTimeOut = 15000;
    private int readTimeOut = 15000;
    /**
     * useCaches, doOutput and doInput have no setters, so every config carries false, true and
     * true.
     */
    private boolean useCaches = false;
    private boolean doOutput = true;
    private boolean doInput = true;
    private boolean shouldRetry = true;

    public HTTPRequestConfig() {
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

    public boolean isDoOutput() {
        return doOutput;
    }

    public boolean isDoInput() {
        return doInput;
    }

    /**
     * Whether the client tries once more after a failure or a response other than 200/304.
     */
    public boolean isShouldRetry() {
        return shouldRetry;
    }

    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    /**
     * Sets only the retry flag. Timeouts and the other flags keep their defaults.
     */
    public static class Builder {

        private boolean shouldRetry = true;

        public Builder shouldRetry(boolean shouldRetry) {
            this.shouldRetry = shouldRetry;
            return this;
        }

        public HTTPRequestConfig build() {
            HTTPRequestConfig config = new HTTPRequestConfig();
            config.setShouldRetry(shouldRetry);
            return config;
        }
    }
}
