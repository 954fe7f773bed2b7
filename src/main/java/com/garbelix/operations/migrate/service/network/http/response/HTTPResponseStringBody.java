package com.garbelix.operations.migrate.service.network.http.response;

import java.nio.charset.StandardCharsets;

/**
 * A body read in full: its bytes and their UTF-8 text.
 */
public class HTTPResponseStringBody extends HTTPResponseBody {

    private byte[] bodyBytes;
    private String string;

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    /**
     * Decodes the bytes into the text that getString returns; no bytes give "".
     */
    public void parseString() {
        // Until this runs, getString returns null. Call it after setBodyBytes, or the text belongs
        // to the old bytes.
        string = bodyBytes != null ? new String(bodyBytes, StandardCharsets.UTF_8) : "";
    }

    @Override
    public String getString() {
        return string;
    }
}
