/*
 * Declares GET and POST calls to a service path with parameters and a headers delegate, which
 * answer through a ServiceClientResponseListener, plus setters for the connect and read timeouts.
 */
package com.garbelix.sdk.service.request.client;

import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;

import java.util.HashMap;

/**
 * Requests to a service whose answers carry error.code.
 */
public interface IServiceClient {

    void get(String path, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, ServiceClientResponseListener responseListener);

    void post(String path, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, ServiceClientResponseListener responseListener);

    void updateConnectTimeout(int timeout);

    void updateReadTimeout(int timeout);
}
