package com.garbelix.operations.migrate.service.network.http;

/**
 * Why a request got no response. The codes 900-902 are the failures of the link itself (connect,
 * send or read), which the prefix failover of the service call retries on the next prefix.
 */
public enum HTTPExceptionCode {
    INVALID_REQUEST_URL(800),
    REQUEST_METHOD_UNSUPPORT(801),
    CREATE_REQUEST_FAIL(900),
    REQUEST_THROW_EXCEPTION_FAIL(901),
    REQUEST_THROW_RUNTIME_EXCEPTION_FAIL(902);

    /**
     * The number that stands for the reason. Each constant has its own value, in two groups: 8xx
     * and 9xx.
     */
    private final int code;

    HTTPExceptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
