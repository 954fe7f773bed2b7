package com.garbelix.sdk.service.request.prefixe;

import java.util.Map;

/**
 * Builds the common heads that a legacy service checks, for a resource and its parameters.
 */
public interface IServiceCallCommonHeadsBuilder {

    /**
     * The resource and params go into the sign, so heads are built again for each request.
     */
    Map<String, String> build(String resource, Map<String, String> params);
}
