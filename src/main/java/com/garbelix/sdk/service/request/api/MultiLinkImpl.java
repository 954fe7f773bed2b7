/*
 * Sends GET, POST and PUT requests to an ordered list of link prefixes taken from
 * serviceURLBuilder, and moves on to the next prefix when a link fails in a retryable way. Each
 * request overload builds an HTTPRequest.Builder, sets its retry flag through
 * generatorHTTPRequestConfig, and passes it to request (asynchronous) or requestSync (blocking).
 * Those two join the head prefix with the resource path and wrap the caller's callback in a
 * LinkSelectionStrategyCallbackR. The wrapper and its anonymous subclass share one prefix list:
 * each failover removes the head and calls repeat, which points the same request at the new head
 * and enqueues it with the wrapper again. A final 200 or 304 response stores the head prefix
 * through setPickPrefix before the caller's callback runs.
 */
package com.garbelix.sdk.service.request.api;

import android.content.Context;

import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.network.http.HTTPCall;
import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.HTTPExceptionCode;
import com.garbelix.sdk.service.network.http.HTTPResult;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.request.HTTPRequestWriteListener;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.util.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class MultiLinkImpl extends BaseHTTPService {
    private final static String TAG = "MultiLinkImpl";
    /**
     * Supplies the prefix list on every request and receives the chosen prefix once a link answers
     * with 200 or 304.
     */
    protected GPCServiceURLBuilder serviceURLBuilder;
    protected Context              context;

    public MultiLinkImpl(Context context,HTTPClient client, GPCServiceURLBuilder serviceURLBuilder) {
        super(client);
        // Assigns the same client that was just passed to the super constructor to restAPIClient,
        // which every request method checks for null.
        restAPIClient = client;
        this.serviceURLBuilder = serviceURLBuilder;
        this.context = context;
    }

    /**
     * Builds the default config with client retry off. It is used only when a caller passes no
     * config of its own.
     */
    public HTTPRequestConfig commonHTTPRequestConfig() {
        HTTPRequestConfig.Builder builder = new HTTPRequestConfig.Builder();
        builder.shouldRetry(false);
        return builder.build();
    }

    /**
     * A caller-supplied config is changed in place, and its retry flag is always overwritten here.
     */
    public HTTPRequestConfig generatorHTTPRequestConfig(HTTPRequestConfig config) {
        if (config == null) {
            config = commonHTTPRequestConfig();
        }
        // With two or more prefixes, client retry is switched off and recovery comes from the link
        // failover in the callback wrapper. With a single prefix, the client is asked to retry
        // instead.
        if (1 < serviceURLBuilder.getPrefixes().size()) {
            LogUtils.d(TAG,"link more than 1, close retry");
            config.setShouldRetry(false);
        } else {
            LogUtils.d(TAG,"link selected, retry");
            config.setShouldRetry(true);
        }
        return config;
    }

    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPServiceCallback callback) {
        // Delegates with StringSerializerRequest false, so the query goes only into the URL.
        return get(resourcePath, query, headers, false, callback);
    }

    @Override
    public void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return;
        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        // When set, the query map is also written as a string body with output enabled, and
        // requestSync still appends the same query to the URL.
        if (StringSerializerRequest)
            builder.body(new HTTPRequestStringBody(query));
        HTTPRequestConfig config = generatorHTTPRequestConfig(null);
        builder.method("GET");
        builder.setEnableDoOutput(StringSerializerRequest);
        builder.headers(headers);
        builder.requestConfig(config);
        // Runs on the calling thread, but any failover to a later prefix goes through repeat,
        // which enqueues asynchronously. In that case getSync can return before the final callback
        // arrives.
        requestSync(builder, resourcePath, query, callback);
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPServiceCallback callback) {
        // Chains through the overloads: the map body becomes a string body, and the query, headers
        // delegate, write listener and config are all null.
        return post(resourcePath, headers, body, null, null, callback);
    }

    @Override
    public HTTPCall put(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;
        HTTPRequestConfig config = generatorHTTPRequestConfig(httpRequestConfig);
        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        builder.method("PUT").headers(headers).body(body).headersDelegate(headersDelegate).writeListener(WritePercentListener).requestConfig(config);
        return request(builder, resourcePath, query, callback);
    }

    /**
     * Called only from the wrapper after it has removed the failed head, so prefixes.get(0) is
     * already the next link to try. The same HTTPRequest object is reused, and only its URL
     * changes.
     */
    public HTTPCall repeat(final HTTPRequest request, List<LinkInfo>prefixes, String resourcePath, Map<String, String> query, HTTPServiceCallback callback) {
        try {
            String baseUrl = prefixes.get(0).getPrefix();
            String realPrefix;
            // A slash is added only when neither side has one. For example, base "h/api" with path
            // "v1" gives "h/api/v1", while "h/api/" with "v1" is joined directly.
            if (baseUrl.endsWith("/") || resourcePath.startsWith("/")) {
                realPrefix = baseUrl + resourcePath;
            } else {
                realPrefix = baseUrl + "/" + resourcePath;
            }
            realPrefix = HTTPRequest.Builder.urlAppendQuery(realPrefix, query);
            request.setUrl(new URL(realPrefix));
            // The new URL is recorded on the request so that later log lines and callbacks see the
            // link actually tried.
            request.recordCurrentUrl();
            HTTPCall call = restAPIClient.request(request);
            // The wrapper passes itself as the callback, so the next response goes through the
            // same prefix checks.
            call.enqueue(callback);
            return call;
        } catch (MalformedURLException e) {
            // On a malformed URL the error is logged and null is returned, and no callback method
            // runs for this attempt.
            LogUtils.e(TAG,"",e);
        }
        return null;
    }

    public HTTPCall request(HTTPRequest.Builder builder, String resourcePath, Map<String, String> query, HTTPServiceCallback callback) {
        // The head of this list is tried first, and the wrapper removes entries from this same
        // list object as links fail.
        final List<LinkInfo> prefixes = serviceURLBuilder.getPrefixes();
        final String baseUrl = prefixes.get(0).getPrefix();
        String realPrefix;
        if (baseUrl.endsWith("/") || resourcePath.startsWith("/")) {
            realPrefix = baseUrl + resourcePath;
        } else {
            realPrefix = baseUrl + "/" + resourcePath;
        }

        // The query is appended to the URL here for every method, including POST and PUT.
        builder.url(realPrefix, query);
        LinkSelectionStrategyCallbackR listener = new LinkSelectionStrategyCallbackR(prefixes, callback, serviceURLBuilder, context) {
            @Override
            public void repeat(List<LinkInfo> prefixes, HTTPRequest request) {
                MultiLinkImpl.this.repeat(request, prefixes, resourcePath, query, this);
            }
        };
        // The first attempt is enqueued with the wrapper as its callback, never with the caller's
        // callback directly.
        HTTPCall call = restAPIClient.request(builder.build());
        call.enqueue(listener);
        return call;
    }

    public HTTPCall requestSync(HTTPRequest.Builder builder, String resourcePath, Map<String, String> query, HTTPServiceCallback callback) {
        final List<LinkInfo> prefixes = serviceURLBuilder.getPrefixes();
        final String baseUrl = prefixes.get(0).getPrefix();
        String realPrefix;
        if (baseUrl.endsWith("/") || resourcePath.startsWith("/")) {
            realPrefix = baseUrl + resourcePath;
        } else {
            realPrefix = baseUrl + "/" + resourcePath;
        }
        builder.url(realPrefix, query);
        LinkSelectionStrategyCallbackR listener = new LinkSelectionStrategyCallbackR(prefixes, callback, serviceURLBuilder, context) {
            @Override
            public void repeat(List<LinkInfo> prefixes, HTTPRequest request) {
                MultiLinkImpl.this.repeat(request, prefixes, resourcePath, query, this);
            }
        };
        HTTPCall call = restAPIClient.request(builder.build());
        // execute blocks until the result is ready. The result is then routed through the
        // wrapper's onResponse or onConnectionError by hand, so link selection works as it does
        // for enqueued calls.
        HTTPResult result = call.execute();
        if (result.getException() == null) {
            listener.onResponse(result.getOriginalRequest(), result.getResponse());
        } else {
            listener.onConnectionError(result.getOriginalRequest(), result.getException());
        }
        return call;
    }

    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, boolean StringSerializerRequest, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        if (StringSerializerRequest)
            builder.body(new HTTPRequestStringBody(query));
        HTTPRequestConfig config = generatorHTTPRequestConfig(null);
        builder.method("GET");
        builder.setEnableDoOutput(StringSerializerRequest);
        builder.headers(headers);
        builder.requestConfig(config);
        return request(builder, resourcePath, query, callback);
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        return post(resourcePath, headers, new HTTPRequestStringBody(body), headersDelegate, httpRequestConfig, callback);
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        return post(resourcePath, headers, null, body, headersDelegate, httpRequestConfig, callback);
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        return post(resourcePath, headers, query, body, headersDelegate, null, httpRequestConfig, callback);
    }

    @Override
    public HTTPCall post(String resourcePath, Map<String, String> headers, Map<String, String> query, HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestWriteListener WritePercentListener, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;

        // A null config falls back to commonHTTPRequestConfig, and then the retry flag is set from
        // the prefix count.
        HTTPRequestConfig config = generatorHTTPRequestConfig(httpRequestConfig);

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        builder.method("POST").headers(headers).body(body).headersDelegate(headersDelegate).writeListener(WritePercentListener).requestConfig(config);

        return request(builder, resourcePath, query, callback);
    }

    @Override
    public void getSync(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return;

        HTTPRequestConfig config = generatorHTTPRequestConfig(httpRequestConfig);

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        builder.method("GET").headers(headers).headersDelegate(headersDelegate).requestConfig(config);
        // Unlike the other getSync overload, this one sends no body and so relies only on the URL
        // query.
        requestSync(builder, resourcePath, query, callback);
    }

    @Override
    public HTTPCall get(String resourcePath, Map<String, String> query, Map<String, String> headers, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig httpRequestConfig, HTTPServiceCallback callback) {
        if (restAPIClient == null)
            return null;
        HTTPRequestConfig config = generatorHTTPRequestConfig(httpRequestConfig);

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        builder.method("GET").headers(headers).headersDelegate(headersDelegate).requestConfig(config);
        return request(builder, resourcePath, query, callback);
    }

    /**
     * Wraps the caller's callback and decides, for each attempt, whether to try the next prefix or
     * finish. For example, with prefixes [A, B], a 500 from A removes A and repeats on B. A 200
     * from B is not retried, because only one prefix remains, so B is stored as picked and the
     * caller's callback gets the 200.
     */
    public static abstract class LinkSelectionStrategyCallbackR implements HTTPServiceCallback {
        /**
         * The caller's callback, which may be null. Every forward is guarded.
         */
        private HTTPServiceCallback      listener;
        private GPCServiceURLBuilder     serviceURLBuilder;
        private Context                  context;
        /**
         * The same list object that request read from serviceURLBuilder. Entries are removed from
         * the front as links fail.
         */
        private    List<LinkInfo>  prefixes;

        public LinkSelectionStrategyCallbackR(List<LinkInfo> prefixes, HTTPServiceCallback listener, GPCServiceURLBuilder serviceURLBuilder, Context context) {
            this.listener = listener;
            this.serviceURLBuilder = serviceURLBuilder;
            this.context = context;
            this.prefixes = prefixes;
        }

        /**
         * Narrower than isNeedRetry: a 2xx code other than 200 ends the failover but does not mark
         * the prefix as picked.
         */
        private boolean canSelectThisPrefixe(HTTPResponse response) {
            if (response == null) {
                return false;
            }

            return 200 == response.getCode() || response.getCode() == 304;
        }

        /**
         * Any code other than 2xx or 304 counts as retryable. The caller must pass a non-null
         * response, because there is no null check here.
         */
        private boolean isNeedRetry(HTTPResponse response) {
            if (response.getCode() / 100 == 2 || response.getCode() == 304) {
                LogUtils.d(TAG, "HTTP Response success.");
            } else {
                LogUtils.d(TAG, "HTTP Response code is not Available.");
                return true;
            }
            return false;
        }

        private boolean isNeedRetry(HTTPException httpException) {
            // No retry when the network is unavailable, because the next prefix would fail the
            // same way. No retry either when the request ended with the runtime-exception error
            // code.
            if (!httpException.isNetworkAvailable()) {
                LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
                return false;
            }

            if (HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL == httpException.getError()) {
                LogUtils.d(TAG, "isNeedRetry isNetworkAvailable false");
                return false;
            }

            LogUtils.d(TAG, "httpException, retry.");
            return true;
        }

        @Override
        public void onConnectionError(HTTPRequest request, HTTPException httpException) {
            // The last remaining prefix never fails over, so the error goes straight to the
            // caller.
            if (1 < prefixes.size()) {
                if (isNeedRetry(httpException)) {
                    // The failed head is removed before repeat, so repeat's get(0) is the next
                    // link.
                    prefixes.remove(0);
                    repeat(prefixes, request);
                } else {
                    if (listener != null)
                        listener.onConnectionError(request, httpException);
                }
            } else {
                if (listener != null)
                    listener.onConnectionError(request, httpException);
            }
        }

        @Override
        public void onResponse(HTTPRequest request, HTTPResponse response) {
            LogUtils.d(TAG, "---Link---response address:" + request.getUrl());
            // The && means isNeedRetry runs only when another prefix remains. On the last prefix
            // any response, even an error code, is passed through.
            if (1 < prefixes.size() && isNeedRetry(response)) {
                prefixes.remove(0);
                repeat(prefixes, request);
            } else {
                if (canSelectThisPrefixe(response)) {
                    LogUtils.d(TAG, "---Link---selected address:" + prefixes.get(0));
                    LogUtils.d(TAG, "---Link-----------------------------");
                    // Runs before the caller is notified, so the picked prefix is already stored
                    // when the caller's callback runs.
                    serviceURLBuilder.setPickPrefix(context, prefixes.get(0));
                }
                if (listener != null)
                    listener.onResponse(request, response);
            }
        }


        /**
         * Implemented in request and requestSync to call MultiLinkImpl.repeat with the original
         * path and query, and with this wrapper as the callback.
         */
        public abstract void repeat(List<LinkInfo> prefixes, HTTPRequest request);
    }
}
