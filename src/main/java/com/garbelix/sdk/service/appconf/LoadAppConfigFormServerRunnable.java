/*
 * Fetches one app config with a GET request and reports the outcome to a listener. start records
 * the time before sending the request. On success it builds the data with AppConfDataGenerator
 * from the response headers and body and passes that data, with the recorded time, to
 * onAppConfigLoadSuccess. Every other outcome goes to onAppConfigLoadFail.
 */
package com.garbelix.sdk.service.appconf;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.common.config.AppConfDataGenerator;
import com.garbelix.util.LogUtils;

/**
 * Loads one app config URL: a 200 with a body becomes the config data (with the server's
 * x-gpc-meta); anything else is a failure.
 */
public class LoadAppConfigFormServerRunnable {

    private static final String TAG = "LoadAppConfigFormServer";
    private static final int TIMEOUT = 15000;

    private final ILegacyServiceClient service;
    private final String url;
    private final Context context;

    public LoadAppConfigFormServerRunnable(ILegacyServiceClient service, String url, Context context) {
        this.service = service;
        this.url = url;
        this.context = context;
    }

    /**
     * The listener is told on the caller's looper.
     */
    public void start(final AppConfigLoadFromServerListener listener) {
        // The time is taken before the request is sent, so the reported time marks the start of
        // the request, not the arrival of the answer.
        final long requestTime = System.currentTimeMillis();
        LogUtils.d(TAG, "load:" + url);
        service.getRequest(url, null, TIMEOUT, null, new ILegacyServiceClient.HeadersRequestListener() {
            @Override
            public void onHeadersRequestFinished(GPCException exception, HTTPResponseLowerCaseHeaders responseHeaders, String responseString) {
                // Failures are checked in order. An error from the client is passed on as it is; a
                // successful call with a null or empty body becomes error 5001.
                if (exception.isOccurred()) {
                    listener.onAppConfigLoadFail(exception);
                    return;
                }
                if (TextUtils.isEmpty(responseString)) {
                    listener.onAppConfigLoadFail(GPCException.exception("5001"));
                    return;
                }
                // The headers and body go to the generator as they are; this class reads neither
                // of them.
                GPCAppConfData data = new AppConfDataGenerator(context).create(context, responseHeaders, responseString);
                listener.onAppConfigLoadSuccess(data, requestTime);
            }
        });
    }

    public interface AppConfigLoadFromServerListener {
        /**
         * requestTime: when the request was made (ms).
         */
        void onAppConfigLoadSuccess(GPCAppConfData data, long requestTime);

        /**
         * Receives either the client's own exception or the 5001 error for an empty body.
         */
        void onAppConfigLoadFail(GPCException exception);
    }
}
