package com.garbelix.operations.migrate.service.network.http.response;

/**
 * Subclasses decide whether the bytes are read in full or left on the connection.
 */
public abstract class HTTPResponseBody {

    private String contentType;
    /**
     * The Content-Length the server announced; -1 when it gave none.
     */
    private long contentLength = -1;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * The body as text (UTF-8).
     */
    public abstract String getString();
}
