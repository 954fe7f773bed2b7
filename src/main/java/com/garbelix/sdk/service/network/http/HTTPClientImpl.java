/*
 * Builds HTTP calls and carries out the request work behind them. request wraps
 * requestInnerWithRetry in an HTTPTask inside an HTTPCallImpl, so nothing is sent until that call
 * is enqueued or executed. requestInner merges the client headers into the request and runs a copy
 * of it through the priority-sorted interceptors. It then opens the connection, dispatches on the
 * method and builds an HTTPResponse, and every failure becomes an HTTPException stored in a
 * RequestAttempt instead of being thrown. The interceptor list, default headers and timeouts are
 * client-wide state shared by all calls that the client creates.
 */
package com.garbelix.sdk.service.network.http;

import android.content.Context;

import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeaders;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.network.http.response.HTTPResponseBody;
import com.garbelix.sdk.service.network.http.response.HTTPResponseStreamBody;
import com.garbelix.sdk.service.network.http.response.HTTPResponseStringBody;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;
import com.garbelix.util.backgroundcheck.GPCBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HTTPClientImpl implements HTTPClient {

    public static final String TAG = "HTTPClientImpl";

    /**
     * Floors used by setSoTimeout and setConnectionTimeout; they only matter for requests without
     * their own config.
     */
    private static final int SO_TIMEOUT_MIN = 3000;
    private static final int CONNECTION_TIMEOUT_MIN = 3000;

    public static final int SO_TIMEOUT_DEFAULT = 15000;
    public static final int CONNECTION_TIMEOUT_DEFAULT = 15000;
    private Context context;
    /**
     * Volatile because sortInterceptorsByPriority swaps the reference while request threads may be
     * iterating it; a copy-on-write list lets those iterations run alongside add and remove
     * without failing.
     */
    private volatile List<HTTPInterceptor> interceptors = new CopyOnWriteArrayList<HTTPInterceptor>();
    private HTTPRequestHeaders headers = new HTTPRequestHeaders();
    private int soTimeout = SO_TIMEOUT_DEFAULT;
    private int connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
    /**
     * Registered by the constructor. It only logs the URL protocol and changes nothing. Its
     * priority of 0 puts interceptors with a higher priority before it and those with a negative
     * priority after it.
     */
    private HTTPInterceptor sslCompatInterceptor = new HTTPInterceptor() {
        @Override
        public void interceptRequest(HTTPRequest request) {
            LogUtils.d(TAG, "pre Protocol:" + request.getUrl().getProtocol());
            LogUtils.d(TAG, "after Protocol:" + request.getUrl().getProtocol());
        }

        @Override
        public void interceptResponse(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPResponse response) {
        }

        @Override
        public void interceptException(HTTPRequest originalRequest, HTTPRequest processedRequest, HTTPException exception) {
        }

        @Override
        public int priority() {
            return 0;
        }
    };

    /**
     * Without a request config, the client-wide timeouts apply. With one, its own timeouts replace
     * them completely, and its cache, output and input flags are applied only when the request
     * enables output.
     */
    private void config(HTTPConnection connection, HTTPRequest request) {
        if (request.getHttpRequestConfig() == null) {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(soTimeout);
            return;
        }
        connection.setConnectTimeout(request.getHttpRequestConfig().getConnectTimeOut());
        connection.setReadTimeout(request.getHttpRequestConfig().getReadTimeOut());
        if (request.enableDoOutput()) {
            connection.setUseCaches(request.getHttpRequestConfig().isUseCaches());
            connection.setDoOutput(request.getHttpRequestConfig().isDoOutput());
            connection.setDoInput(request.getHttpRequestConfig().isDoInput());
        }
    }

    private void interceptExcetption(RequestAttempt attempt) {
        // The try surrounds the whole loop, so one throwing interceptor skips every interceptor
        // after it, while the attempt keeps its original exception.
        try {
            for (HTTPInterceptor interceptor : interceptors) {
                interceptor.interceptException(attempt.originalRequest, attempt.processedRequest, attempt.exception);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "interceptExcetption Exception happend!!!", e);
        }
    }

    private HTTPRequest interceptRequest(RequestAttempt attempt) {
        // Interceptors see a request rebuilt from the original's builder, in sorted order, and
        // that same object becomes the processed request that is actually sent.
        HTTPRequest request = attempt.originalRequest.newBuilder().build();
        for (HTTPInterceptor interceptor : interceptors) {
            interceptor.interceptRequest(request);
        }
        return request;
    }

    /**
     * No catch here: an interceptor that throws sends control to the read-error catch, so the
     * attempt gets REQUEST_THROW_EXCEPTION_FAIL although its response is already set.
     */
    private void interceptResponse(RequestAttempt attempt) {
        for (HTTPInterceptor interceptor : interceptors) {
            interceptor.interceptResponse(attempt.originalRequest, attempt.processedRequest, attempt.response);
        }
    }

    private RequestAttempt requestInner(HTTPRequest httpRequest, HTTPConnection connection) {
        // Sorted on every request, so interceptors added since the last request are put in
        // priority order before use.
        sortInterceptorsByPriority();

        try {
            RequestAttempt attempt = new RequestAttempt(context);
            if (httpRequest.getHeaders() == null) {
                httpRequest.setHeaders(new HTTPRequestHeaders());
            }
            // Client-wide headers are added to the caller's own request object first and delegate
            // headers after them, all before the interceptors copy it.
            if (headers != null) {
                httpRequest.getHeaders().addHeaders(headers.getHeaders());
            }

            if (httpRequest.getHeadersDelegate() != null) {
                LogUtils.d(TAG, "custom headers delegate.");
                Map<String, String> customHeaders = httpRequest.getHeadersDelegate().getHeaders();
                httpRequest.getHeaders().addHeaders(customHeaders);
            }

            attempt.originalRequest = httpRequest;
            HTTPRequest processedRequest = interceptRequest(attempt);
            attempt.processedRequest = processedRequest;

            LogUtils.i(TAG, "Resource api:" + processedRequest.getUrl());
            LogUtils.d(TAG, "---Link---request address:" + processedRequest.getUrl());

            // A request without a config is retried by default.
            if (processedRequest.getHttpRequestConfig() != null) {
                attempt.shouldRetry = processedRequest.getHttpRequestConfig().isShouldRetry();
            } else {
                attempt.shouldRetry = true;
            }
            LogUtils.d(TAG, "request 基础重试机制：" + attempt.shouldRetry);

            // The URL is checked on the processed request, after the interceptors have run.
            if (processedRequest.getUrl() == null) {
                attempt.exception = new HTTPException(HTTPExceptionCode.INVALID_REQUEST_URL, "domain is null.");
                interceptExcetption(attempt);
                return attempt;
            }

            try {
                // An IOException from opening, configuring or setting the headers is reported as
                // CREATE_REQUEST_FAIL.
                connection.openConnection(processedRequest);
                config(connection, processedRequest);
                connection.headers(processedRequest.getHeaders().getHeaders());
            } catch (IOException e) {
                attempt.exception = new HTTPException(HTTPExceptionCode.CREATE_REQUEST_FAIL, new Exception("http connect error.", e));
                interceptExcetption(attempt);
                return attempt;
            }

            if (!connection.isConnected()) {
                LogUtils.e(TAG, "Connection is closed!");
                attempt.exception = new HTTPException(HTTPExceptionCode.CREATE_REQUEST_FAIL, new Exception("http connect closed."));
                interceptExcetption(attempt);
                return attempt;
            }

            // a stream body keeps the connection open for its reader
            boolean streamFlag = false;
            try {
                try {
                    // A null method throws here and is caught below as
                    // REQUEST_THROW_EXCEPTION_FAIL; a method outside the four cases, such as
                    // DELETE, gives REQUEST_METHOD_UNSUPPORT, and the finally still disconnects.
                    switch (processedRequest.getMethod()) {
                        case "PATCH":
                            connection.patch(processedRequest);
                            break;
                        case "POST":
                            connection.create(processedRequest);
                            break;
                        case "PUT":
                            connection.update(processedRequest);
                            break;
                        case "GET":
                            connection.list(processedRequest);
                            break;
                        default:
                            attempt.exception = new HTTPException(HTTPExceptionCode.REQUEST_METHOD_UNSUPPORT, new Exception("unsupport request "
                                    + processedRequest.getMethod()));
                            interceptExcetption(attempt);
                            return attempt;
                    }

                    HTTPResponse response = new HTTPResponse();
                    int code = connection.getResponseCode();
                    response.setCode(code);
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    response.getHeaders().setOriginalHeaders(headerFields);
                    response.getHeaders().parseHeaderFileds();

                    // Only 200 reads the input stream; any other code, including 204 or 304, reads
                    // the error stream instead.
                    if (code == 200) {
                        HTTPResponseBody body;
                        // A missing content type is read as a string body.
                        String contentType = connection.getContentType();
                        // For example, "application/json; charset=utf-8" is read fully into a
                        // string body, while "image/png" or "application/octet-stream" becomes a
                        // stream body.
                        if (contentType == null || (!contentType.contains("application/octet-stream")
                                && !contentType.contains("application/gzip")
                                && !contentType.startsWith("image/")
                                && !contentType.startsWith("video/"))) {
                            HTTPResponseStringBody b = new HTTPResponseStringBody();
                            b.setBodyBytes(streamToBytes(connection.getInputStream()));
                            b.parseString();
                            body = b;
                            LogUtils.d(TAG, "Response is String.");
                        } else {
                            LogUtils.d(TAG, "Response is stream.");
                            // Setting streamFlag makes the finally below skip disconnect; the
                            // stream body is given the connection along with its stream.
                            body = new HTTPResponseStreamBody(connection.getInputStream(), connection);
                            streamFlag = true;
                        }
                        body.setContentType(connection.getContentType());
                        response.setBody(body);
                    } else {
                        // A failure while reading the error body is only logged, so a non-200
                        // status still yields a response rather than an exception.
                        try {
                            byte[] bytes = streamToBytes(connection.getErrorStream());
                            // A null or empty error stream leaves the response without a body.
                            if (bytes != null && bytes.length != 0) {
                                LogUtils.d(TAG, "responseCode:" + code + ",Response is exist.");
                                HTTPResponseStringBody b = new HTTPResponseStringBody();
                                b.setBodyBytes(bytes);
                                b.parseString();
                                b.setContentType(connection.getContentType());
                                response.setBody(b);
                            }
                        } catch (Exception e) {
                            LogUtils.e(TAG, "response code is not 200, read body error.", e);
                        }
                    }

                    // The response is stored before the interceptors run, so it survives even if
                    // one of them throws.
                    attempt.response = response;
                    interceptResponse(attempt);
                } catch (Exception e) {
                    attempt.exception = new HTTPException(HTTPExceptionCode.REQUEST_THROW_EXCEPTION_FAIL, new Exception("http read error.", e));
                    interceptExcetption(attempt);
                }
            } finally {
                // Disconnects on every path through this try except a stream body, including the
                // unsupported-method return.
                if (!streamFlag) {
                    connection.disconnect();
                }
            }
            return attempt;

        } catch (RuntimeException t) {
            LogUtils.e(TAG, "Exception in network thread.", t);
            RequestAttempt attempt = new RequestAttempt(context);
            attempt.originalRequest = httpRequest;
            attempt.exception = new HTTPException(HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL, new Exception("http error for RuntimeException!!", t));
            attempt.runtimeError = true;
            return attempt;
        }

    }


    /**
     * Makes at most one extra attempt, reusing the same connection object. For example, a first
     * response of 500 with the network up is retried once, and the second outcome is returned
     * whatever it is; 200 and 304 are never retried.
     */
    private RequestAttempt requestInnerWithRetry(HTTPRequest httpRequest, HTTPConnection connection) {
        RequestAttempt attempt = requestInner(httpRequest, connection);
        // The network state is read after the attempt: if it is offline there is no retry, and any
        // exception is marked with that state.
        attempt.updateNetworkState();

        if (!attempt.shouldRetry || !attempt.networkAvailable) {
            return attempt;
        }

        boolean isException = attempt.exception != null && !attempt.runtimeError;
        boolean isBadResponse = !(attempt.response != null && (200 == attempt.response.getCode() || attempt.response.getCode() == 304));
        if (isException || isBadResponse) {
            LogUtils.d(TAG, "request 基础重试机制 尝试重试:" + httpRequest.getUrl());
            attempt = requestInner(httpRequest, connection);
            attempt.updateNetworkState();
        }

        return attempt;
    }

    /**
     * Synchronized with add and remove, so an interceptor added between the copy and the swap
     * cannot be dropped from the replacement list. A higher priority sorts first, and
     * Collections.sort is stable, so equal priorities keep the order in which they were added.
     */
    private synchronized void sortInterceptorsByPriority() {
        try {
            if (interceptors == null) {
                return;
            }
            List<HTTPInterceptor> interceptorsTmp = new ArrayList<>(interceptors);
            Collections.sort(interceptorsTmp, new Comparator<HTTPInterceptor>() {
                @Override
                public int compare(HTTPInterceptor o1, HTTPInterceptor o2) {
                    if (o1.priority() > o2.priority()) {
                        return -1;
                    } else if (o1.priority() == o2.priority()) {
                        return 0;
                    }
                    return 1;
                }
            });
            // The sorted list replaces the field in one step, so a request running at the same
            // time sees either the old or the new list, never a partial one.
            interceptors = new CopyOnWriteArrayList<HTTPInterceptor>(interceptorsTmp);
        } catch (Exception e) {
            LogUtils.e(TAG, "sortInterceptorsByPriority Exception happend!!!", e);
        }
    }

    /**
     * Returns null for a null stream and otherwise reads 4096-byte chunks until read returns zero
     * or less. Only the byte buffer is closed here, not the input stream.
     */
    private byte[] streamToBytes(InputStream is) throws IOException {

        if (is == null) {
            return null;
        }

        byte[] byteBuffer = new byte[4096];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int n = 0;
        try {
            while ((n = is.read(byteBuffer)) > 0) {
                os.write(byteBuffer, 0, n);
            }

            return os.toByteArray();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "", e);
            }
        }
    }

    /**
     * The context is used only for the network-availability check. If both lookups fail,
     * networkAvailable stays true, so retries still happen.
     */
    public HTTPClientImpl() {
        context = GPCBaseApplication.getBaseApplication();
        if (context == null) {
            context = ModulesManager.getContext();
        }
        if (context == null) {
            LogUtils.e(TAG, "context is null !");
        }

        addHTTPInterceptor(sslCompatInterceptor);

    }

    @Override
    public synchronized void addHTTPInterceptor(HTTPInterceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        // Appends at the end; null is ignored and duplicates are kept, so the same interceptor
        // added twice runs twice.
        interceptors.add(interceptors.size(), interceptor);
    }

    @Override
    public synchronized void removeHTTPInterceptor(HTTPInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    @Override
    public HTTPCall request(HTTPRequest httpRequest) {
        return request(httpRequest, null);
    }

    /**
     * Values at or below the floor are raised to it, for example 1000 becomes 3000 while 20000 is
     * kept; setSoTimeout clamps the same way.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout > CONNECTION_TIMEOUT_MIN) {
            this.connectionTimeout = connectionTimeout;
        } else {
            this.connectionTimeout = CONNECTION_TIMEOUT_MIN;
        }
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // These headers are merged into every later request in requestInner.
        this.headers.setHeaders(headers);
    }

    public void setSoTimeout(int soTimeout) {
        if (soTimeout > SO_TIMEOUT_MIN) {
            this.soTimeout = soTimeout;
        } else {
            this.soTimeout = SO_TIMEOUT_MIN;
        }
    }

    public HTTPCall request(final HTTPRequest request, HTTPConnection connection) {
        // Without a caller-supplied connection, each call gets its own new HTTPConnectionImpl.
        final HTTPConnection httpConnection = connection == null ? new HTTPConnectionImpl() : connection;

        HTTPTask task = new HTTPTask(new HTTPTask.TaksRunnable() {
            @Override
            public RequestAttempt httpRequest() {
                try {
                    RequestAttempt attempt = requestInnerWithRetry(request, httpConnection);
                    // Links the caller's request to the processed copy that was sent; for a
                    // runtime-error attempt this link is null.
                    attempt.originalRequest.setProcessedRequest(attempt.processedRequest);
                    return attempt;
                } catch (Exception t) {
                    RequestAttempt attempt = new RequestAttempt(context);
                    attempt.originalRequest = request;
                    attempt.exception = new HTTPException(HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL, t);
                    LogUtils.e(TAG, "httpRequest error", t);
                    return attempt;
                }
            }
        });

        HTTPCallImpl call = new HTTPCallImpl(task);
        LogUtils.d(TAG, "request:" + request.getUrl().toString() + ", call hashCode:" + call.hashCode());
        return call;
    }

    /**
     * Outcome of one request: response and exception can both be set, as when a response
     * interceptor throws, and TaskEndRunnable checks the exception first.
     */
    public static class RequestAttempt {
        public HTTPRequest originalRequest;
        public HTTPRequest processedRequest;
        public HTTPResponse response;
        public HTTPException exception;
        public boolean shouldRetry;
        public boolean runtimeError = false;
        /**
         * Starts as true, so a missing context never blocks the retry.
         */
        public boolean networkAvailable = true;

        public Context context;

        public RequestAttempt(Context context) {
            this.context = context;
        }

        public void updateNetworkState() {
            if (context != null) {
                networkAvailable = DeviceUtil.isNetworkAvailable(context);
                LogUtils.d(TAG, "isNetworkAvailable:" + networkAvailable);
            }

            if (exception != null) {
                exception.setNetworkAvailable(networkAvailable);
            }
        }

        /**
         * Copies the requests, response and exception into an HTTPResult; runtimeError and
         * networkAvailable are not copied as fields, and availability travels only inside the
         * exception.
         */
        public HTTPResult toResult() {
            HTTPResult result = new HTTPResult();
            result.setOriginalRequest(originalRequest);
            result.setProcessedRequest(processedRequest);
            result.setResponse(response);
            result.setException(exception);
            return result;
        }
    }
}
