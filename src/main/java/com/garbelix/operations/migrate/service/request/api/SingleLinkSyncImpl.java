/*
 * Sends HTTP requests synchronously through the inherited client, putting an optional base URL in
 * front of each path. Every request method builds an HTTPRequest with HTTPRequest.Builder and
 * hands it to restAPIClient. It then runs execute() on the calling thread and reports the outcome
 * to the callback before returning the call, which has already finished. The overloads differ only
 * in which builder options they set: query parameters, string-encoded bodies, caller-supplied
 * bodies, header delegates, write listeners and request configs. Several overloads pass their work
 * to a fuller one, filling the missing arguments with false or null.
 */
package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCall;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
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

public class SingleLinkSyncImpl extends BaseHTTPService {
    private static final String TAG = "SingleLinkSyncImpl";
    protected URL baseUrl;


    public SingleLinkSyncImpl(String baseUrl, HTTPClient client) {
        super(client);
        if (null != baseUrl && !"".equals(baseUrl)) {
            try {
                this.baseUrl = new URL(baseUrl);
            } catch (MalformedURLException e) {
                // A malformed base is only logged, so construction still succeeds and baseUrl
                // stays null.
                Log.e(TAG, "", e);
            }
        }
    }

    @Override
    public HTTPCall get(String path, Map<String, String> parameters, Map<String, String> headers, HTTPServiceCallback callback) {
        // Sets postBody to false, so the parameters are sent in the URL rather than in a body.
        return this.get(path, parameters, headers, false, callback);
    }

    @Override
    public HTTPCall head(String path, Map<String, String> parameters, Map<String, String> headers, HTTPServiceCallback callback) {
        // With no client, this returns null and never calls the callback, so a caller cannot count
        // on a callback for every call; the same check opens each request method below.
        if (restAPIClient == null) {
            return null;
        }

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        builder.url(baseUrl == null ? path : (baseUrl.toString() + path), parameters);
        builder.method("HEAD");
        // Requests identity content coding, which asks the server not to compress the resource
        // that the headers describe.
        builder.acceptEncoding("identity");
        builder.headers(headers);
        HTTPRequest request = builder.build();

        // execute() blocks until the response arrives, so the callback runs on this thread before
        // the method returns. The returned call has therefore already completed. The callback is
        // used without a null check, so one must be passed.
        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> bodies, HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }
        // Here the bodies map becomes a string body, and no query parameters are added to the URL.
        HTTPRequest request = (new HTTPRequest.Builder()).url(baseUrl == null ? path : (baseUrl.toString() + path)).
                method("POST").
                headers(headers).body(new HTTPRequestStringBody(bodies)).build();

        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;
    }

    @Override
    public HTTPCall put(String path, Map<String, String> headers, Map<String, String> parameters, 
    		HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, 
    		HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
    	
        if (restAPIClient == null) {
            return null;
        }

        // PUT sends the caller's body as given and adds the parameters to the URL; the write
        // listener and request config go to the builder unchanged.
        HTTPRequest.Builder builder = new HTTPRequest.Builder().
        		url(baseUrl == null ? path : (baseUrl.toString() + path), parameters);
        builder.method("PUT").
        		headers(headers).
        		body(body).
        		headersDelegate(headersDelegate).
        		writeListener(writeListener).
        		requestConfig(requestConfig);

        HTTPRequest request = builder.build();
        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;
    }

    @Override
    public HTTPCall get(String path, Map<String, String> parameters, Map<String, String> headers, boolean postBody, HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }

        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        // With postBody set, the parameters move from the URL into a string body.
        // setEnableDoOutput then lets this GET carry that body; without the flag, the parameters
        // are added to the URL as in the other GETs.
        if (postBody) {
            builder.url(baseUrl == null ? path : (baseUrl.toString() + path));
            builder.body(new HTTPRequestStringBody(parameters));
        } else {
            builder.url(baseUrl == null ? path : (baseUrl.toString() + path), parameters);
        }
        builder.method("GET");
        builder.setEnableDoOutput(postBody);
        builder.headers(headers);
        HTTPRequest request = builder.build();

        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;
    }

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> bodies, 
    		HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }
        // Builds the same request as the simpler map-based post, plus a header delegate and a
        // request config.
        HTTPRequest request = (new HTTPRequest.Builder()).url(baseUrl == null ? path : (baseUrl.toString() + path)).
                method("POST").
                headers(headers).
                body(new HTTPRequestStringBody(bodies)).
                headersDelegate(headersDelegate).
                requestConfig(requestConfig).build();

        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;	
	}

    @Override
    public HTTPCall get(String path, Map<String, String> parameters, Map<String, String> headers, 
    		HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }

        // Unlike the postBody variant, this overload always puts the parameters in the URL.
        HTTPRequest request = (new HTTPRequest.Builder()).
        		url(baseUrl == null ? path : (baseUrl.toString() + path), parameters).
                method("GET").
                headers(headers).
    			headersDelegate(headersDelegate).
        		requestConfig(requestConfig).
        		build();

        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;
	}

    @Override
    public HTTPCall post(String path, Map<String, String> headers, HTTPRequestBody body, 
    		HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
    	// Passes null parameters, so nothing is added to the URL. The next overload then supplies
    	// a null write listener and reaches the full post.
    	return post(path, headers, null, body, headersDelegate, requestConfig, callback);
    	
	}

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> parameters, 
    		HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
    	// Fills the write listener with null and hands the call to the full post.
    	return post(path, headers, parameters, body, headersDelegate, null, requestConfig, callback);
	}

    @Override
    public HTTPCall post(String path, Map<String, String> headers, Map<String, String> parameters, 
    		HTTPRequestBody body, HTTPRequestHeadersDelegate headersDelegate, 
    		HTTPRequestWriteListener writeListener, HTTPRequestConfig requestConfig, 
    		HTTPServiceCallback callback) {
        if (restAPIClient == null) {
            return null;
        }

        // The full post puts the query parameters in the URL and sends the caller's body as given,
        // whereas the map-based posts encode their own string body.
        HTTPRequest request = (new HTTPRequest.Builder()).
        		url(baseUrl == null ? path : (baseUrl.toString() + path), parameters).
                method("POST").
                headers(headers).
                body(body).
                headersDelegate(headersDelegate).
        		writeListener(writeListener).
                requestConfig(requestConfig).
                build();

        HTTPCall call = restAPIClient.request(request);
        try {
            callback.onResponse(request, call.execute());
        } catch (HTTPException e) {
            callback.onConnectionError(request, e);
        }
        return call;	
	}

}
