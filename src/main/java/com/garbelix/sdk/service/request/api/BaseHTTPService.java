package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.HTTPClient;
import com.garbelix.sdk.service.network.http.HTTPInterceptor;

/**
 * An HTTPService over one HTTPClient; interceptors added here act on every request it sends.
 */
public abstract class BaseHTTPService implements HTTPService {

    /**
     * Protected so that subclasses send through the same client the interceptors were added to.
     */
    protected HTTPClient restAPIClient;

    public BaseHTTPService(HTTPClient client) {
        this.restAPIClient = client;
    }

    @Override
    public void addHTTPInterceptor(HTTPInterceptor interceptor) {
        // With a null client the interceptor is dropped without notice.
        if (restAPIClient != null) {
            restAPIClient.addHTTPInterceptor(interceptor);
        }
    }
}
