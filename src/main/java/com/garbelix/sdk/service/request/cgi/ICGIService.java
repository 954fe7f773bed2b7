/*
 * Declares the calls to a legacy CGI URL: GET or POST, optionally with a headers delegate and two
 * timeout values. Each call reports through a CGIRequestListener, and two variants choose which
 * part of the answer's result becomes the listener's result.
 */
package com.garbelix.sdk.service.request.cgi;

import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;

import java.util.HashMap;

/**
 * Requests to legacy CGI URLs, whose answers are JSON followed by a 32-character trailer.
 */
public interface ICGIService {

    /**
     * The listener receives the error, the parsed result and the raw answer text.
     */
    void get(String requestURI, HashMap<String, String> params, CGIRequestListener listener);

    void post(String requestURI, HashMap<String, String> params, CGIRequestListener listener);

    void get(String requestURI, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);

    void post(String requestURI, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);

    /**
     * These overloads add the two timeout values that the shorter ones leave out.
     */
    void get(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);

    void post(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);

    /**
     * The result is the answer's result."0".
     */
    void getWithUnflatStruct(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);

    /**
     * The result is the answer's result.
     */
    void postWithFlatStruct(String requestURI, HashMap<String, String> params, int CONNECTION_TIME_OUT, int SO_TIME_OUT, HTTPRequestHeadersDelegate headers, CGIRequestListener listener);
}
