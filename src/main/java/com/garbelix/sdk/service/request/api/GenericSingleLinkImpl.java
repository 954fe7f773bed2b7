/*
 * Sends requests through SingleLinkImpl and adds signature headers with an interceptor on the
 * client. Before a request goes out, the interceptor decodes the URL query as form pairs, and also
 * the content of a string body. It passes the URL path and those parameters to the
 * GPCSignHeadersBuilder and adds the headers it returns to the request.
 */
package com.garbelix.sdk.service.request.api;

import android.text.TextUtils;

import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPClientImpl;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.GPCSignHeadersBuilder;
import com.garbelix.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A SingleLinkImpl whose requests carry the headers of a GPCSignHeadersBuilder, built from the
 * request's path and its parameters (those of the URL query and of a form body).
 */
public class GenericSingleLinkImpl extends SingleLinkImpl {

    private static final String TAG = "GenericSingleLinkImpl";

    private final GPCSignHeadersBuilder signHeadersBuilder;

    private final HTTPInterceptor signInterceptor = new HTTPInterceptor() {
        @Override
        public void interceptRequest(HTTPRequest request) {
            // With no builder or no URL, the request goes out unsigned.
            if (signHeadersBuilder == null || request.getUrl() == null) {
                return;
            }
            Map<String, String> params = parse(request.getUrl().getQuery());
            // Body parameters are put after the query ones, so when both have the same name the
            // body's value is signed; a body of any other type adds nothing.
            if (request.getBody() instanceof HTTPRequestStringBody) {
                params.putAll(parse(((HTTPRequestStringBody) request.getBody()).getContent()));
            }
            Map<String, String> headers = signHeadersBuilder.buildHeaders(request.getUrl().getPath(), params);
            request.getHeaders().addHeaders(headers);
        }

        @Override
        public void interceptResponse(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPResponse response) {
        }

        @Override
        public void interceptException(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPException exception) {
        }

        @Override
        public int priority() {
            // This is the same lowest priority that the API gateway signer uses so that it runs
            // after the other interceptors.
            return Integer.MIN_VALUE;
        }
    };

    public GenericSingleLinkImpl(String baseUrl, HTTPClient client, GPCSignHeadersBuilder signHeadersBuilder) {
        super(baseUrl, client);
        this.signHeadersBuilder = signHeadersBuilder;
        client.addHTTPInterceptor(signInterceptor);
    }

    /**
     * An empty base URL makes every resource path a full URL.
     */
    public static HTTPService create(String baseUrl, GPCSignHeadersBuilder signHeadersBuilder) {
        return new GenericSingleLinkImpl(baseUrl, new HTTPClientImpl(), signHeadersBuilder);
    }

    /**
     * Decodes a form-encoded string into a map: "a=1&b=x%20y&c" gives a→"1", b→"x y", c→""; a
     * repeated name keeps its last value, and a null or empty input gives an empty map.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(encoded)) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LogUtils.e(TAG, "", e);
            }
        }
        return params;
    }
}
