/*
 * Sends gateway requests through MultiLinkImpl's prefix failover and adds two things around it. At
 * construction it registers a signing interceptor on the given HTTPClient, so requests sent
 * through that client get the gateway headers built from the credential at send time. After each
 * answer or failure, that interceptor copies the trace id header from the sent copy back onto the
 * caller's request. Each request and requestSync call also wraps the caller's callback in an
 * APIGatewayHTTPServiceCallback that holds the handler and the credential.
 */
package com.garbelix.sdk.service.request.api;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.service.network.http.HTTPCall;
import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.ServerTimeModule;

import java.util.Map;

/**
 * The API gateway: MultiLinkImpl's prefix failover, with every request signed as the gateway
 * checks it (APIGatewayDefaultHeadersBuilder) and every answer looked at for the gateway's 401s
 * (APIGatewayHTTPServiceCallback).
 */
public class APIGatewayMultiLinkImpl extends MultiLinkImpl {

    private static final String TAG = "APIGatewayMultiLinkImpl";
    /**
     * The same header name that GPCServiceRequest.ResponseExtraData.of reads from a request.
     */
    private static final String TRACE_ID = "x-gpc-trace-id";

    protected APIGatewayHTTPServiceCallback.Handler handler;
    protected APIGatewayConfig apiGatewayConfig;

    /**
     * The signing runs on the copy of the request that is sent, after the other interceptors
     * (lowest priority), so that it signs what goes out.
     */
    private final HTTPInterceptor signingInterceptor = new HTTPInterceptor() {
        @Override
        public void interceptRequest(HTTPRequest request) {
            // A new builder for each request reads apiGatewayConfig when the request is sent, so
            // the field's current value does the signing, and the proxy gives the server time,
            // guest id and family as they are at that moment.
            Map<String, String> headers = new APIGatewayDefaultHeadersBuilder(apiGatewayConfig, new DefaultCompatProxy()).build(request);
            request.getHeaders().addHeaders(headers);
        }

        @Override
        public void interceptResponse(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPResponse response) {
            // This runs for answers and failures alike, so the caller's request gets the trace id
            // either way.
            keepTraceId(originalRequest, processedRequest);
        }

        @Override
        public void interceptException(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPException exception) {
            keepTraceId(originalRequest, processedRequest);
        }

        @Override
        public int priority() {
            return Integer.MIN_VALUE;
        }
    };

    public APIGatewayMultiLinkImpl(Context context, HTTPClient httpClient, GPCServiceURLBuilder urlBuilder,
                                   APIGatewayHTTPServiceCallback.Handler handler, APIGatewayConfig apiGatewayConfig) {
        super(context, httpClient, urlBuilder);
        this.handler = handler;
        this.apiGatewayConfig = apiGatewayConfig;
        // The field that the interceptor reads is assigned just above, before any request can go
        // out through this instance.
        httpClient.addHTTPInterceptor(signingInterceptor);
    }

    /**
     * The caller's request remembers the trace id it was last sent with, for the caller's reports.
     */
    private static void keepTraceId(HTTPRequest originalRequest, HTTPRequest processedRequest) {
        // Nothing is copied when either request or the sent headers are missing, and an empty or
        // absent trace id leaves the caller's header as it was.
        if (originalRequest == null || processedRequest == null || processedRequest.getHeaders() == null) {
            return;
        }
        String traceId = processedRequest.getHeaders().get(TRACE_ID);
        if (!TextUtils.isEmpty(traceId) && originalRequest.getHeaders() != null) {
            originalRequest.getHeaders().addHeader(TRACE_ID, traceId);
        }
    }

    @Override
    public HTTPCall request(HTTPRequest.Builder builder, String resourcePath, Map<String, String> query, HTTPServiceCallback callback) {
        // Each call makes a new wrapper around the handler and credential held now, and the
        // superclass runs its prefix failover with that wrapper as the callback.
        return super.request(builder, resourcePath, query, new APIGatewayHTTPServiceCallback(callback, handler, apiGatewayConfig));
    }

    @Override
    public HTTPCall requestSync(HTTPRequest.Builder builder, String resourcePath, Map<String, String> query, HTTPServiceCallback callback) {
        return super.requestSync(builder, resourcePath, query, new APIGatewayHTTPServiceCallback(callback, handler, apiGatewayConfig));
    }

    /**
     * The server's time, this device's guest id and the family of the app's settings.
     */
    private static class DefaultCompatProxy implements APIGatewayDefaultHeadersBuilder.CompatProxy {
        @Override
        public long getServerTime() {
            // Each getter reads the shared modules on every call, so signing picks up values that
            // changed since the last request.
            return ServerTimeModule.sharedInstance().getSeverTimestamp();
        }

        @Override
        public String getGuestDeviceId() {
            return ModulesManager.dataCenterModule().getGuestDeviceId();
        }

        @Override
        public String getFamily() {
            return ModulesManager.getLocalConfigManager().getIdAlias();
        }
    }
}
