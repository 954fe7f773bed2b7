/*
 * Sends HTTP requests against an ordered list of URL prefixes from serviceURLBuilder, moving to
 * the next prefix when one fails. Each public verb method builds an HTTPRequest.Builder, sets its
 * retry flag through generatorHTTPRequestConfig, and hands it to request. request targets the
 * first prefix and runs the call on the calling thread with execute. The result passes through an
 * APIGatewayCallbackT, which, while more than one prefix remains, drops the failed head of the
 * list and calls repeat to resend the same request object to the new head. A 200 or 304 response
 * records the prefix that served it through setPickPrefix before the caller's listener is
 * notified.
 */
package com.garbelix.operations.migrate.service.request.api;

import android.content.Context;

import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.HTTPExceptionCode;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestConfig;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Every verb method returns null when restAPIClient is null; otherwise it returns only after the
 * first call, and any fallback calls it triggers, have completed.
 */
public class MultiLinkSyncImpl extends BaseHTTPService {

    private static final String TAG = MultiLinkSyncImpl.class.getSimpleName();
    private Context context;
    private ServiceURLBuilder serviceURLBuilder;

    public MultiLinkSyncImpl(Context context, HTTPClient restAPIClient, ServiceURLBuilder serviceURLBuilder) {
        super(restAPIClient);
        this.restAPIClient = restAPIClient;
        this.serviceURLBuilder = serviceURLBuilder;
        this.context = context;
    }

    private HTTPRequestConfig commonHTTPRequestConfig() {
        HTTPRequestConfig.Builder builder = new HTTPRequestConfig.Builder();
        builder.shouldRetry(false);
        return builder.build();
    }

    /**
     * Per-call retry is on only when there is at most one prefix; with several, failures are
     * handled by moving to the next prefix instead. Three prefixes give shouldRetry false, and one
     * gives true. A config passed in is changed in place, so a caller that reuses one config
     * object sees the flag follow the current prefix count. The value set by
     * commonHTTPRequestConfig is always overwritten here.
     */
    private HTTPRequestConfig generatorHTTPRequestConfig(HTTPRequestConfig httpRequestConfig) {
        if (httpRequestConfig == null) {
            httpRequestConfig = commonHTTPRequestConfig();
        }
        if (1 < serviceURLBuilder.getPrefixes().size()) {
            LogUtils.d(TAG, "link more than 1, close retry");
            httpRequestConfig.setShouldRetry(false);
        } else {
            LogUtils.d(TAG, "link selected, retry");
            httpRequestConfig.setShouldRetry(true);
        }
        return httpRequestConfig;
    }

    /**
     * Resends the already-built request to the head of urls, which the callback has just
     * shortened. It reports through listener, which is the same APIGatewayCallbackT, so another
     * failure shortens the list again and recurses. params are appended with urlAppendQuery
     * because the URL is set directly on the built request. If the URL cannot be parsed, the error
     * is logged, null is returned and listener gets no callback.
     */
    private HTTPCall repeat(HTTPRequest builder, List<LinkInfo> urls, String path, Map<String, String> params, HTTPServiceCallback listener) {
        try {
            String prefix = urls.get(0).getPrefix();
            // A slash is inserted only when the prefix has no trailing one and the path has no
            // leading one, so prefix "api" and path "items" become "api/items"; otherwise the two
            // strings are joined as they are.
            if (!prefix.endsWith("/") && !path.startsWith("/")) {
                builder.setUrl(new URL(HTTPRequest.Builder.urlAppendQuery(prefix + "/" + path, params)));
            } else {
                builder.setUrl(new URL(HTTPRequest.Builder.urlAppendQuery(prefix + path, params)));
            }
            // The anonymous repeat in request ignores this return value, so request's caller keeps
            // only the first call.
            HTTPCall call = restAPIClient.request(builder);
            try {
                listener.onResponse(builder, call.execute());
            } catch (HTTPException e) {
                listener.onConnectionError(builder, e);
            }
            return call;
        } catch (MalformedURLException mue) {
            Log.e(TAG, "", mue);
        }
        return null;
    }

    /**
     * Shared path for every verb. It returns the first call even when later prefixes were tried.
     * The same list object drives both the first URL and the callback, so urls.get(0) in the
     * callback always names the prefix just tried.
     */
    private HTTPCall request(HTTPRequest.Builder builder, String path, Map<String, String> params, HTTPServiceCallback listener) {
        List<LinkInfo> urls = serviceURLBuilder.getPrefixes();
        String prefix = urls.get(0).getPrefix();
        if (!prefix.endsWith("/") && !path.startsWith("/")) {
            // Uses the same slash rule as repeat; params are handed to builder.url together with
            // the URL.
            builder.url(prefix + "/" + path, params);
        } else {
            builder.url(prefix + path, params);
        }
        // The anonymous subclass captures path and params so repeat can rebuild the URL for each
        // next prefix. It passes itself, not the outer listener, so each fallback attempt is
        // judged against the same shrinking list.
        HTTPServiceCallback callback = new APIGatewayCallbackT(urls, listener, serviceURLBuilder, context) {
            @Override
            public void repeat(List<LinkInfo> urls, HTTPRequest builder) {
                MultiLinkSyncImpl.this.repeat(builder, urls, path, params, this);
            }
        };
        HTTPRequest httpRequest = builder.build();
        HTTPCall call = restAPIClient.request(httpRequest);
        // Only an HTTPException is routed to onConnectionError, which may start fallback; other
        // exceptions propagate to the caller.
        try {
            callback.onResponse(httpRequest, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(httpRequest, e);
        }
        return call;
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
        HTTPRequestConfig httpRequestConfig = generatorHTTPRequestConfig(null);
        builder.method("HEAD");
        builder.acceptEncoding("identity");
        builder.headers(headers);
        builder.requestConfig(httpRequestConfig);
        return request(builder, path, params, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPServiceCallback listener) {
        // Resolves to the overload that wraps params in an HTTPRequestStringBody, and from there
        // to the full post with params null. The params therefore end up only in the body, never
        // in the URL.
        return post(path, headers, params, null, null, listener);
    }

    @Override
    public HTTPCall put(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener listener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }
        httpRequestConfig = generatorHTTPRequestConfig(httpRequestConfig);
        HTTPRequest.Builder builder = new HTTPRequest.Builder().method("PUT").headers(headers).body(body).headersDelegate(headersDelegate).writeListener(listener).requestConfig(httpRequestConfig);
        return request(builder, path, params, callback);
    }

    @Override
    public HTTPCall get(String path, Map<String, String> params, Map<String, String> headers, boolean suppressEncoding, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder builder = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder();
        if (suppressEncoding) {
            // With suppressEncoding, params are also sent as a string body and setEnableDoOutput
            // is switched on to match. They are still passed to request as well, so they go with
            // the URL too.
            builder.body(new HTTPRequestStringBody(params));
        }
        HTTPRequestConfig httpRequestConfig = generatorHTTPRequestConfig(null);
        builder.method("GET");
        builder.setEnableDoOutput(suppressEncoding);
        builder.headers(headers);
        builder.requestConfig(httpRequestConfig);
        return request(builder, path, params, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        // The caller's config is passed on; generatorHTTPRequestConfig builds a fresh one only
        // when it is null.
        return post(path, headers, new HTTPRequestStringBody(params), headersDelegate, httpRequestConfig, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        return post(path, headers, null, body, headersDelegate, httpRequestConfig, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        return post(path, headers, params, body, headersDelegate, null, httpRequestConfig, listener);
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> params, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener writeListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }

        httpRequestConfig = generatorHTTPRequestConfig(httpRequestConfig);
        com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder builder = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .method("POST")
                .headers(headers)
                .body(body)
                .headersDelegate(headersDelegate)
                .writeListener(writeListener)
                .requestConfig(httpRequestConfig);
        // Unlike the overloads that wrap params as a body, here params go with the URL and body is
        // sent separately.
        return request(builder, path, params, listener);
    }

    @Override
    public HTTPCall get(String path, Map<String, String> params, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback listener) {
        if (restAPIClient == null) {
            return null;
        }
        httpRequestConfig = generatorHTTPRequestConfig(httpRequestConfig);
        com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder builder = new com.garbelix.operations.migrate.service.network.http.request.HTTPRequest.Builder()
                .method("GET")
                .headers(headers)
                .headersDelegate(headersDelegate)
                .requestConfig(httpRequestConfig);
        return request(builder, path, params, listener);
    }

    /**
     * Holds the prefix list across attempts: a failure that qualifies removes the head and hands
     * the request to repeat. The final outcome goes to the wrapped listener, which may be null.
     */
    public static abstract class APIGatewayCallbackT implements HTTPServiceCallback {
        private HTTPServiceCallback listener;
        private Context context;
        private ServiceURLBuilder serviceURLBuilder;
        private List<LinkInfo> urls;

        public APIGatewayCallbackT(List<LinkInfo> urls, HTTPServiceCallback listener, ServiceURLBuilder serviceURLBuilder, Context context) {
            this.listener = listener;
            this.serviceURLBuilder = serviceURLBuilder;
            this.context = context;
            this.urls = urls;
        }

        /**
         * No fallback when the exception reports no network, or when its code is
         * REQUEST_THROW_RUNTIME_EXCEPTION_FAIL; any other HTTPException moves on to the next
         * prefix.
         */
        private boolean isNeedRetry(HTTPException httpException) {
            if (!httpException.isNetworkAvailable()) {
                LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
                return false;
            } else if (HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL == httpException.getError()) {
                LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
                return false;
            }
            LogUtils.d(TAG, "httpException, retry.");
            return true;
        }

        @Override
        public void onConnectionError(HTTPRequest request, HTTPException e) {
            // With prefixes [A, B, C], if A fails with the network up, A is removed and B is
            // tried; if B also fails, C is tried. If C fails, one entry remains and the error goes
            // to the listener. If the network is down at A, the listener gets the error at once
            // and B and C are never tried.
            if (urls.size() > 1) {
                if (isNeedRetry(e)) {
                    urls.remove(0);
                    repeat(urls, request);
                } else if (this.listener != null) {
                    this.listener.onConnectionError(request, e);
                }
            } else {
                if (this.listener != null) {
                    this.listener.onConnectionError(request, e);
                }
            }
        }

        @Override
        public void onResponse(HTTPRequest request, HTTPResponse response) {
            // Any code other than 2xx or 304 counts as a prefix failure while alternatives remain.
            // After fallback runs out, the last prefix's response goes to the listener whatever
            // its code.
            if (urls.size() > 1) {
                if (isNeedRetry(response)) {
                    urls.remove(0);
                    repeat(urls, request);
                    // Returning here keeps the failed prefix's response from the listener: a 503
                    // from A with [A, B] left removes A and resends to B.
                    return;
                }
            }
            // Any 2xx stops fallback, but only 200 and 304 record the prefix, so a 204 reaches the
            // listener without setPickPrefix being called.
            if (canSelectThisPrefixe(response)) {
                serviceURLBuilder.setPickPrefix(context, urls.get(0));
            }
            if(null!=listener){
                listener.onResponse(request, response);
            }
        }

        private boolean canSelectThisPrefixe(HTTPResponse response){
            if(null!=response&&(200==response.getCode()||response.getCode()==304)){
                return true;
            }else{
                return false;
            }
        }

        private boolean isNeedRetry(HTTPResponse response) {
            // Integer division takes the hundreds digit: 201 / 100 is 2, so there is no fallback,
            // while 404 / 100 is 4, so fallback runs; 304 is exempted separately.
            if (response.getCode() / 100 != 2 && response.getCode() != 304) {
                LogUtils.d(TAG, "HTTP Response code is not Available.");
                return true;
            } else {
                LogUtils.d(TAG, "HTTP Response success.");
                return false;
            }
        }

        /**
         * Implementations must resend request against urls.get(0) and report the outcome back to
         * this callback for fallback to continue, as the anonymous class in request does.
         */
        public abstract void repeat(List<LinkInfo> urls, HTTPRequest builder);
    }
}
