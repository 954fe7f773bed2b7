package com.garbelix.operations.migrate.service.request.general;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseHeaders;

import java.io.File;
import java.util.HashMap;

/**
 * Plain requests to full URLs, answered with the status code and the body text.
 */
public interface ILegacyServiceClient {

    /**
     * The parameters go in the query string.
     */
    void getRequest(String url, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                    HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener);

    /**
     * The parameters are sent as a form body.
     */
    void postRequest(String url, HashMap<String, String> parameters, int connectTimeout, int readTimeout,
                     HTTPRequestHeadersDelegate headersDelegate, GeneralRequestListener listener);

    /**
     * Downloads the URL into directory/fileName.
     */
    void downloadFileRequest(String url, HashMap<String, String> parameters, String fileName, String directory,
                             HTTPRequestHeadersDelegate headersDelegate, DownloadRequestListener listener);

    /**
     * Called once per request. A 404 or 500 is still an answer with noneException, so callers must
     * check the status code as well.
     */
    interface GeneralRequestListener {
        /**
         * The exception is never null: noneException when the server answered (with any status),
         * "3000" (request not made) or "4000" (not sent or read), over the transport error code,
         * when it did not; the status code is then 0 and the body null.
         */
        void onGeneralRequestFinished(GPCException exception, Integer statusCode, String responseString);
    }

    /**
     * In LegacyServiceClient, progress and finish are posted in order to the same handler, so
     * every progress call arrives before the finish call. Unlike GeneralRequestListener, any
     * status other than 200 is an error here.
     */
    interface DownloadRequestListener {
        /**
         * On success the response string is "success" and the file is the one written; otherwise
         * the exception says why ("3000"/"4000" no answer, "6000" over the status code when not 200,
         * "5000" the file could not be written) and the file is null.
         */
        void onDownloadRequestFinished(GPCException exception, String responseString, File downloadFile,
                                       HTTPResponseHeaders responseHeaders);

        /**
         * The share of the file written so far, 0 to 100; only told when the server gives the
         * length.
         */
        void onDownloadProgress(float progress);
    }
}
