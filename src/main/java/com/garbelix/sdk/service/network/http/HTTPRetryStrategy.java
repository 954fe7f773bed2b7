package com.garbelix.sdk.service.network.http;

/**
 * How the client retries a failed request.
 */
public enum HTTPRetryStrategy {
    /**
     * NOT_SET is HTTPRequestConfig's default: the caller stated no wish.
     */
    NOT_SET,
    CLOSE,
    IMMEDIATELY_ONCE
}
