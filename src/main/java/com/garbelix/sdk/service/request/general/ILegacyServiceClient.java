package com.garbelix.sdk.service.request.general;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;
import com.garbelix.sdk.service.network.http.HTTPRetryStrategy;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;

import java.io.File;
import java.util.Map;

/**
 * Requests answered with the status code and the body text. The url is a full URL or, for a
 * client of a service with prefixes, a resource path. Listeners are called on the looper of the
 * thread that made the call (the main thread when it has none).
 */
public interface ILegacyServiceClient {

    /**
     * Acts on every request this client sends.
     */
    void addHTTPInterceptor(HTTPInterceptor interceptor);

    /**
     * The parameters go in the query string; 15 s timeouts.
     */
    void getRequest(String url, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                    GeneralRequestListener listener);

    /**
     * Timeouts are in milliseconds (15000 is the 15 s default). The parameters go in the query
     * string.
     */
    void getRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                    HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener);

    /**
     * As above, with the retry strategy set on the request config.
     */
    void getRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                    HTTPRetryStrategy retryStrategy, HTTPRequestHeadersDelegate headersDelegate,
                    GeneralRequestListener listener);

    /**
     * One timeout for connecting and reading; a status other than 200 is an error ("6000").
     */
    void getRequest(String url, Map<String, String> parameters, int timeout, HTTPRequestHeadersDelegate headersDelegate,
                    HeadersRequestListener listener);

    /**
     * Sends the ETag of the content the caller holds; a 304 tells that it is still current.
     */
    void getRequest(String url, Map<String, String> parameters, String eTag, HTTPRequestHeadersDelegate headersDelegate,
                    GetRequestWithETagListener listener);

    /**
     * Opts the request in to the string content cache (GPCStringContentCacheInterceptor, which the
     * client must have) and tells, beside the answer, the content cached for it.
     */
    void getRequestWithCache(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                             HTTPRetryStrategy retryStrategy, HTTPRequestHeadersDelegate headersDelegate,
                             GeneralCacheRequestListener listener);

    /**
     * The parameters are sent as a form body; 15 s timeouts.
     */
    void postRequest(String url, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                     GeneralRequestListener listener);

    /**
     * Form body as above, with the given timeouts in milliseconds.
     */
    void postRequest(String url, Map<String, String> parameters, int connectTimeout, int readTimeout,
                     HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener);

    /**
     * The headers are sent beside the form body of the parameters.
     */
    void postRequest(String url, Map<String, String> parameters, Map<String, String> headers, int connectTimeout,
                     int readTimeout, HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener);

    /**
     * A multipart POST: the file as the part named fileType (file name fileName), each of files
     * (part name to file path) as a part, and the values as fields.
     */
    void postFile(String url, String filePath, String fileName, String fileType, Map<String, String> files,
                  Map<String, String> values, HTTPRequestHeadersDelegate headersDelegate, FilePostListener listener);

    /**
     * A multipart PUT: the file as the part "file", and the parameters as fields.
     */
    void putFile(String url, String filePath, Map<String, String> parameters, HTTPRequestHeadersDelegate headersDelegate,
                 FilePostListener listener);

    /**
     * Downloads the URL into directory/fileName.
     */
    void downloadFileRequest(String url, Map<String, String> parameters, String fileName, String directory,
                             HTTPRequestHeadersDelegate headersDelegate, DownloadRequestListener listener);

    /**
     * A 404 or 500 still comes with noneException; the caller must check the status itself.
     */
    interface GeneralRequestListener {
        /**
         * The exception is noneException when the server answered (with any status); "3000" or
         * "4000" (over the transport error's code) when it did not, the status code then being 0
         * and the body null.
         */
        void onGeneralRequestFinished(GPCException exception, Integer statusCode, String responseString);
    }

    /**
     * responseCache is also given when no answer came, so the caller can fall back to it.
     */
    interface GeneralCacheRequestListener {
        /**
         * As GeneralRequestListener; responseCache is the content cached for the request ("" when
         * none).
         */
        void onGeneralRequestFinished(GPCException exception, Integer statusCode, String responseString,
                                      String responseCache);
    }

    interface HeadersRequestListener {
        /**
         * For a status other than 200 the headers and body still come, under "6000" over the
         * status. With no answer both are null under "3000"/"4000".
         */
        void onHeadersRequestFinished(GPCException exception, HTTPResponseLowerCaseHeaders responseHeaders,
                                      String responseString);
    }

    /**
     * A status other than 200 or 304 gives "6000" over it, and no answer gives "3000"/"4000". In
     * both cases beenUpdated is false and the ETag is the one sent.
     */
    interface GetRequestWithETagListener {
        /**
         * beenUpdated: the server sent new content (value) with its ETag; otherwise the ETag is
         * the one sent and value is null.
         */
        void onFinished(GPCException exception, boolean beenUpdated, String ETag, String value);
    }

    interface FilePostListener {
        /**
         * Called on the calling thread, before the request is handed to the service.
         */
        void onStart();

        /**
         * Posted to the caller's looper. total is the whole multipart body length, boundaries
         * included; progress is total × whole percent / 100.
         */
        void onProgress(long progress, long total);

        /**
         * The server answered 200.
         */
        void onSuccess(HTTPResponse response);

        /**
         * The server answered another status ("6000" over it).
         */
        void onRemoteServiceFailure(GPCException exception, HTTPResponse response);

        /**
         * No answer: "3000" or "4000" over the transport error's code.
         */
        void onConnectionError(GPCException exception);
    }

    interface DownloadRequestListener {
        /**
         * On success the response string is "success" and the file is the one written; otherwise
         * the exception says why ("3000"/"4000" no answer, "6000" over the status when not 200,
         * "5000" the file could not be written) and the file is null.
         */
        void onDownloadRequestFinished(GPCException exception, String responseString, File downloadFile);
    }
}
