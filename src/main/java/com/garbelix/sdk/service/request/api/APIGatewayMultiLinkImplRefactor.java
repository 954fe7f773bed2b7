/*
 * Extends APIGatewayMultiLinkImpl with a generatorHTTPRequestConfig that turns the config's retry
 * strategy into its shouldRetry flag. Only IMMEDIATELY_ONCE enables retry; NOT_SET, CLOSE and any
 * other strategy disable it.
 */
package com.garbelix.sdk.service.request.api;

import android.content.Context;

import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPRetryStrategy;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;

public class APIGatewayMultiLinkImplRefactor extends APIGatewayMultiLinkImpl {

    private static final String TAG = "APIGatewayMultiLinkImplRefactor";

    public APIGatewayMultiLinkImplRefactor(Context context, HTTPClient httpClient, GPCServiceURLBuilder urlBuilder,
                                           APIGatewayHTTPServiceCallback.Handler handler, APIGatewayConfig apiGatewayConfig) {
        super(context, httpClient, urlBuilder, handler, apiGatewayConfig);
    }

    @Override
    public HTTPRequestConfig generatorHTTPRequestConfig(HTTPRequestConfig config) {
        // A null config falls back to the inherited common config; otherwise the caller's own
        // object is changed in place and returned.
        if (config == null) {
            return commonHTTPRequestConfig();
        }

        // NOT_SET is handled like CLOSE, so retry happens only when a strategy explicitly asks for
        // it.
        if (config.getRetryStrategy() == HTTPRetryStrategy.NOT_SET) {
            // 禁用重试
            config.setShouldRetry(false);
            return config;
        }

        if (config.getRetryStrategy() == HTTPRetryStrategy.CLOSE) {
            // 禁用重试
            config.setShouldRetry(false);
            return config;
        }

        if (config.getRetryStrategy() == HTTPRetryStrategy.IMMEDIATELY_ONCE) {
            // 允许重试
            config.setShouldRetry(true);
            return config;
        }

        // 禁止重试
        config.setShouldRetry(false);
        return config;
    }
}
