package com.garbelix.operations.migrate.service.network.http.request;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body with its content type. Subclasses say how long it is and how it is written.
 */
public abstract class HTTPRequestBody {

    private String contentType;

    /**
     * Each subclass passes its default type here. setContentType can replace it later.
     */
    protected HTTPRequestBody(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The body size in bytes; -1 when it is not known before the body is written.
     */
    public abstract long length();

    /**
     * Writes the body to out, telling the listener (which may be null) of the progress.
     */
    public abstract void readBytes(OutputStream out, HTTPRequestWriteListener listener) throws IOException;

    public String getContentType() {
        return contentType;
    }

    /**
     * Replaces the body's own content type, e.g. "application/json" for a JSON string body.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
