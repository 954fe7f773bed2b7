/*
 * Turns a request path into the resource that the common heads builder signs, by cutting off the
 * gateway URL's path when the request path begins with it.
 */
package com.garbelix.sdk.service.request.client;

import com.garbelix.sdk.service.request.GPCSignHeadersBuilder;
import com.garbelix.sdk.service.request.prefixe.ServiceCallDefaultCommonHeadsBuilder;
import com.garbelix.util.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Signs a service client's requests with the common heads; the resource signed is the request's
 * path below the gateway's own path.
 */
public class ServiceClientHeadersBuilder implements GPCSignHeadersBuilder {

    private static final String TAG = "ServiceClientHeadersBuilder";

    private final String gateway;
    private final ServiceCallDefaultCommonHeadsBuilder commonHeadsBuilder;

    public ServiceClientHeadersBuilder(String gateway, ServiceCallDefaultCommonHeadsBuilder commonHeadsBuilder) {
        this.gateway = gateway;
        this.commonHeadsBuilder = commonHeadsBuilder;
    }

    @Override
    public Map<String, String> buildHeaders(String path, Map<String, String> params) {
        String resource = path == null ? "" : path;
        try {
            String gatewayPath = new URL(gateway).getPath();
            if (!gatewayPath.isEmpty() && resource.startsWith(gatewayPath)) {
                resource = resource.substring(gatewayPath.length());
            }
        } catch (MalformedURLException e) {
            // A gateway that is not a valid URL is logged, and the whole path is signed.
            LogUtils.e(TAG, "invalid gateway:" + gateway, e);
        }
        return commonHeadsBuilder.build(resource, params);
    }
}
