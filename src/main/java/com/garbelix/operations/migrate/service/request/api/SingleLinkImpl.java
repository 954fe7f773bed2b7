/*
 * Sends HTTP requests to one fixed base URL that is parsed at construction and joined onto each
 * path by plain string concatenation. Each verb method builds an HTTPRequest, creates an HTTPCall
 * from restAPIClient and starts it with enqueue, handing the listener straight to the call. There
 * is therefore no prefix fallback or prefix selection, and any requestConfig is passed through as
 * given. The overloads differ mainly in where params go: with the URL, or as an
 * HTTPRequestStringBody.
 */
package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.operations.migrate.utils.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SingleLinkImpl extends BaseHTTPService {

    private static final String TAG = "SingleLinkHTTPServiceImpl";

    /**
     * Stays null when the constructor gets null, an empty string or an unparsable URL; each method
     * then uses path alone as the full URL.
     */
    protected URL baseUrl;

    public SingleLinkImpl(String baseUrl, HTTPClient restAPIClient) {
        super(restAPIClient);
        if (baseUrl == null || "".equals(baseUrl)) return;
        try {
            this.baseUrl = new URL(baseUrl);
        } catch (MalformedURLException mue) {
            // A malformed base is only logged; construction still succeeds.
            Log.e(TAG, "", mue);
        }
    }

    @Override
    public HTTPCall get(String path, Map<String, String> params, Map<String, String> headers,
                        HTTPServiceCallback listener) {
        return get(path, params, headers, false, listener);
    }

    @Override
    public HTTPCall head(String path, Map<String, String> params, Map<String, String> headers, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder builder = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder();
        // No separator is added, so either the base must end in a slash or path must start with
        // one, otherwise the two run together. This overload sets no requestConfig, and neither do
        // the four-argument post or the suppressEncoding get.
        builder.url(baseUrl != null ? baseUrl.toString() + path : path, params);
        builder.method("HEAD");
        builder.headers(headers);
        builder.acceptEncoding("identity");
        HTTPRequest httpRequest = builder.build();
        HTTPCall call = restAPIClient.request(httpRequest);
        // No wrapper stands between listener and the call, so each outcome reaches the caller as
        // the call reports it, whatever its status code.
        call.enqueue(listener);
        return call;
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params,
                         HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        // params go into a string body and the URL gets none of them; this overload takes no
        // headers delegate or config.
        HTTPRequest httpRequest = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + path : path)
                .method("POST")
                .headers(headers)
                .body(new HTTPRequestStringBody(params))
                .build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(listener);
        return call;
    }

    @Override
    public HTTPCall put(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body,
                        HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener listener, HTTPRequestConfig httpRequestConfig,
                        HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }
        // Here params go with the URL while body is sent as given, so the two are independent.
        HTTPRequest httpRequest = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + path : path, params)
                .method("PUT")
                .headers(headers)
                .body(body)
                .headersDelegate(headersDelegate)
                .writeListener(listener)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(callback);
        return call;
    }

    @Override
    public HTTPCall get(String path, Map<String, String> params, Map<String, String> headers, boolean suppressEncoding, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder builder = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder();
        // With suppressEncoding, params move from the URL into a string body and setEnableDoOutput
        // is switched on to match; otherwise they go with the URL and no body is set. With params
        // {a=1} and suppressEncoding true, the URL is just base plus path and the body is built
        // from {a=1}.
        if (suppressEncoding) {
            builder.url(baseUrl != null ? baseUrl.toString() + path : path);
            builder.body(new HTTPRequestStringBody(params));
        } else {
            builder.url(baseUrl != null ? baseUrl.toString() + path : path, params);
        }
        builder.method("GET");
        builder.setEnableDoOutput(suppressEncoding);
        builder.headers(headers);
        HTTPRequest httpRequest = builder.build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(listener);
        return call;
    }


    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        // Same body handling as the four-argument post, plus the caller's headers delegate and
        // config.
        HTTPRequest httpRequest = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + path : path)
                .method("POST")
                .headers(headers)
                .body(new HTTPRequestStringBody(params))
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(listener);
        return call;
    }

    @Override
    public HTTPCall get(String path, Map<String, String> params, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        // params go with the URL; there is no body.
        HTTPRequest httpRequest = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + path : path , params)
                .method("GET")
                .headers(headers)
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(listener);
        return call;    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        // Passes params as null, so the eight-argument post adds nothing to the URL and sends only
        // body.
        return post(path, headers, null, body, headersDelegate, httpRequestConfig, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        // Fills in a null write listener before the full overload.
        return post(path, headers, params, body, headersDelegate, null, httpRequestConfig, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener writeListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        // params and body are independent here: params go with the URL, and body, with its write
        // listener, is sent as given.
        HTTPRequest httpRequest = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .url(baseUrl != null ? baseUrl.toString() + path : path, params)
                .method("POST")
                .headers(headers)
                .body(body)
                .headersDelegate(headersDelegate)
                .writeListener(writeListener)
                .requestConfig(httpRequestConfig)
                .build();
        HTTPCall call = restAPIClient.request(httpRequest);
        call.enqueue(listener);
        return call;
    }
}
