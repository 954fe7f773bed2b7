package com.garbelix.operations.migrate.service.network.http.response;

/**
 * A server's answer: status code, headers and (when there is one) body.
 */
public class HTTPResponse {

    /**
     * Stays 0 until setCode is called, which isSuccess treats as a failure.
     */
    private int code;
    private final HTTPResponseHeaders headers = new HTTPResponseHeaders();
    private HTTPResponseBody body;

    public HTTPResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public HTTPResponseHeaders getHeaders() {
        return headers;
    }

    public HTTPResponseBody getBody() {
        return body;
    }

    public void setBody(HTTPResponseBody body) {
        this.body = body;
    }

    /**
     * A 2xx status.
     */
    public boolean isSuccess() {
        // A 304 is not success here, though the retry rule accepts it.
        return code >= 200 && code < 300;
    }
}
