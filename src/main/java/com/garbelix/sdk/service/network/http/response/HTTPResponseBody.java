/*
 * Base of a response body: it keeps the content type set on it, and each subclass decides how its
 * text is produced.
 */
package com.garbelix.sdk.service.network.http.response;

public abstract class HTTPResponseBody {

    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The body as text (UTF-8).
     */
    public abstract String getString();
}
