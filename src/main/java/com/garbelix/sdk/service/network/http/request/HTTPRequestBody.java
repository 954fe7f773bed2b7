package com.garbelix.sdk.service.network.http.request;

import java.io.IOException;
import java.io.OutputStream;

public abstract class HTTPRequestBody {

    /**
     * The body size in bytes.
     */
    public abstract long length();

    /**
     * Writes the body to out, telling the listener (which may be null) of the progress.
     */
    public abstract void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException;

    /**
     * Null leaves the Content-Type to the request headers or the connection's default.
     */
    public abstract String getContentType();
}
