package com.garbelix.sdk.service.request;

import java.util.Map;

/**
 * Builds the signature headers of a request from its path and parameters.
 */
public interface GPCSignHeadersBuilder {

    /**
     * The returned headers are added to the outgoing request.
     */
    Map<String, String> buildHeaders(String path, Map<String, String> params);
}
