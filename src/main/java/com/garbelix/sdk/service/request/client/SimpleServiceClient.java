/*
 * Sends GET and POST calls through an HTTPService and sorts each outcome into one of three
 * listener callbacks. Every call shares one HTTPRequestConfig whose timeouts start at the values
 * of connectTimeout and readTimeout and can be changed later with the update methods. A successful
 * reply must be a JSON object with an "error" object carrying an integer "code". Zero gives
 * onSuccess, any other value gives onBusinessError with the whole object, and an unreadable body
 * gives onFail(5001). Non-success replies and connection errors go to onFail with a numeric code.
 */
package com.garbelix.sdk.service.request.client;

import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestConfig;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.api.GenericSingleLinkImpl;
import com.garbelix.sdk.service.request.api.HTTPService;
import com.garbelix.sdk.service.request.api.HTTPServiceCallback;
import com.garbelix.sdk.service.request.prefixe.ServiceCallDefaultCommonHeadsBuilder;
import com.garbelix.util.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SimpleServiceClient implements IServiceClient {

    public final static String TAG = "SimpleServiceClient";

    private static final int CONNECTION_TIMEOUT_DEFAULT = 15000;
    private static final int SO_TIMEOUT_DEFAULT = 15000;

    /**
     * APIGateway object
     */
    protected HTTPService apiGateway;

    /**
     * Shared by all requests of this instance, so a timeout update affects every later call.
     */
    protected HTTPRequestConfig requestConfig = new HTTPRequestConfig();


    @Deprecated
    public SimpleServiceClient(String gateway, String bId, String gpAppIdentifier, String serviceUrlId) {
        // The gateway string goes both to the headers builder and to the HTTPService created from
        // it.
        ServiceClientHeadersBuilder clientHeadersBuilder = new ServiceClientHeadersBuilder(gateway, new ServiceCallDefaultCommonHeadsBuilder(gpAppIdentifier, serviceUrlId, bId));

        apiGateway = GenericSingleLinkImpl.create(gateway, clientHeadersBuilder);

        // connectTimeout and readTimeout are public and non-final, so a subclass that overrides
        // them sets the initial timeouts; such an override runs before the subclass's own fields
        // are initialised.
        this.requestConfig.setConnectTimeOut(connectTimeout());
        this.requestConfig.setReadTimeOut(readTimeout());
    }

    /**
     * Uses the given service as is; only the timeouts are set here.
     */
    public SimpleServiceClient(HTTPService apiGateway) {
        this.apiGateway = apiGateway;
        this.requestConfig.setConnectTimeOut(connectTimeout());
        this.requestConfig.setReadTimeOut(readTimeout());
    }


    @Override
    public void get(String path, HashMap<String, String> params, HTTPRequestHeadersDelegate headers,ServiceClientResponseListener responseListener) {
        // The parameters sit in a different argument position for get than for post, and the other
        // position is passed as null.
        apiGateway.get(path, params, null, headers, this.requestConfig, instantiatedResponseListener(responseListener));
    }

    @Override
    public void post(String path, HashMap<String, String> params, HTTPRequestHeadersDelegate headers, ServiceClientResponseListener responseListener) {
        apiGateway.post(path, null, params, headers, this.requestConfig, instantiatedResponseListener(responseListener));
    }

    @Override
    public void updateConnectTimeout(int timeout) {
        this.requestConfig.setConnectTimeOut(timeout);
    }

    @Override
    public void updateReadTimeout(int timeout) {
        this.requestConfig.setReadTimeOut(timeout);
    }

    public int connectTimeout() {
        return CONNECTION_TIMEOUT_DEFAULT;
    }

    public int readTimeout() {
        return SO_TIMEOUT_DEFAULT;
    }

    private HTTPServiceCallback instantiatedResponseListener(final ServiceClientResponseListener listener) {

        return new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                // A non-success response reports its status code and skips body parsing.
                if (!response.isSuccess()) {
                    listener.onFail(response.getCode());
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody().getString());

                    // A body without an "error" object or an integer "code" throws and ends in
                    // onFail(5001). For example, {"error":{"code":0}} gives onSuccess, while
                    // {"error":{"code":12}} gives onBusinessError(12, ...).
                    int errorCode = jsonObject.getJSONObject("error").getInt("code");

                    if (0 != errorCode) {
                        listener.onBusinessError(errorCode, jsonObject);
                    } else {
                        listener.onSuccess(jsonObject);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                    listener.onFail(5001);
                }
            }

            @Override
            public void onConnectionError(HTTPRequest request, HTTPException httpException) {
                int error;
                // URL and method errors collapse to 3000, and request creation or thrown-exception
                // errors to 4000; every other kind keeps the code of its own error value.
                switch (httpException.getError()) {
                    case INVALID_REQUEST_URL:
                    case REQUEST_METHOD_UNSUPPORT:
                        error = 3000;
                        break;
                    case CREATE_REQUEST_FAIL:
                    case REQUEST_THROW_EXCEPTION_FAIL:
                    case REQUEST_THROW_RUNTIME_EXCEPTION_FAIL:
                        error = 4000;
                        break;
                    default:
                        error = httpException.getError().getCode();
                }
                listener.onFail(error);
            }
        };
    }
}
