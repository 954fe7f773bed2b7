package com.garbelix.operations.migrate.service.request.cgi;

import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;

import java.util.HashMap;

/**
 * Legacy CGI calls: a JSON reply followed by a 32-character trailer.
 */
public interface ICGIService {

    /**
     * Delivers the whole reply object, with 15 s timeouts.
     */
    void get(String path, HashMap<String, String> parameters, CGIRequestListener listener);

    /**
     * Delivers the whole reply object, with 15 s timeouts.
     */
    void post(String path, HashMap<String, String> parameters, CGIRequestListener listener);

    /**
     * This is the shorter get with a headers delegate added. The parameters must be a HashMap, so
     * a plain Map has to be copied into one first.
     */
    void get(String path, HashMap<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
             CGIRequestListener listener);

    /**
     * This is the shorter post with a headers delegate added. Like every call here, it expects the
     * reply to end in the 32-character trailer.
     */
    void post(String path, HashMap<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
              CGIRequestListener listener);

    /**
     * Delivers the whole reply object.
     */
    void get(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
             HTTPRequestHeadersDelegate headersDelegate, CGIRequestListener listener);

    /**
     * Delivers the whole reply object.
     */
    void post(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
              HTTPRequestHeadersDelegate headersDelegate, CGIRequestListener listener);

    /**
     * Delivers result."0" of the reply.
     */
    void getWithUnflatStruct(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                             HTTPRequestHeadersDelegate headersDelegate, CGIRequestListener listener);

    /**
     * Delivers result of the reply.
     */
    void postWithFlatStruct(String path, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                            HTTPRequestHeadersDelegate headersDelegate, CGIRequestListener listener);
}
