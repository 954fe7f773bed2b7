/*
 * Wraps another HTTPServiceCallback and forwards every connection error and response to it, then
 * inspects 401 responses for API gateway error bodies. The body must be JSON whose "type" equals
 * RESPONSE_BODY_TYP, and its numeric "code" selects the reaction. The date error code calls
 * Handler.onInvalidDate, and the three credential codes log the configured token and a masked
 * secret key. When the wrapped callback is null, neither method does anything.
 */
package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.util.LogUtils;
import com.garbelix.util.SensitiveUtils;

import org.json.JSONObject;

/**
 * The HTTPCallback used to process detection, parsing the specified response body.
 */
public class APIGatewayHTTPServiceCallback implements HTTPServiceCallback {

    private static final String TAG = "APIGatewayHTTPCallback";

    /**
     * The response body type for API gateway error.
     */
    public static final String RESPONSE_BODY_TYP = "api_gateway";
    /**
     * The error code indicate API gateway Unauthorized.
     */
    public static final long HTTP_UNAUTHORIZED_ERROR_CODE = 80000000;
    /**
     * The HTTP response status code represent that API gateway server unauthorized request.
     */
    public static final int HTTP_UNAUTHORIZED_CODE = 401;
    /**
     * The error code indicate unauthorized request for invalid request date.
     */
    private static final long HTTP_SIGNATURE_DATE_ERROR_CODE = 80000001;
    /**
     * The error code indicate unauthorized request for missing username or signature.
     */
    private static final long HTTP_USERNAME_OR_SIGNATURE_MISSING_ERROR_CODE = 80000003;
    /**
     * The error code indicate unauthorized request for signature verification failed
     */
    private static final long HTTP_SIGNATURE_NOT_SAME_ERROR_CODE = 80000007;
    /**
     * The error code indicate API gateway failed to retrieve credential by username.
     */
    private static final long HTTP_FAILED_TO_RETRIEVE_CREDENTIAL_BY_USERNAME_ERROR_CODE = 80000006;

    /**
     * The wrapped callback; when it is null, errors and responses are dropped and nothing is
     * inspected.
     */
    private HTTPServiceCallback original;
    private APIGatewayHTTPServiceCallback.Handler handler;
    private APIGatewayConfig apiGatewayConfig;

    public APIGatewayHTTPServiceCallback(HTTPServiceCallback original, APIGatewayHTTPServiceCallback.Handler handler,
                                         APIGatewayConfig apiGatewayConfig) {
        this.original = original;
        this.handler = handler;
        this.apiGatewayConfig = apiGatewayConfig;
    }

    @Override
    public void onConnectionError(HTTPRequest request, HTTPException error) {
        if (this.original != null) {
            this.original.onConnectionError(request, error);
        }
    }

    @Override
    public void onResponse(HTTPRequest request, HTTPResponse response) {
        if (this.original != null) {
            // The wrapped callback gets the response before any inspection, so a parse failure
            // below never stops delivery to it.
            this.original.onResponse(request, response);

            try {
                // Only 401 responses are examined; all other status codes just pass through.
                if (response.getCode() == HTTP_UNAUTHORIZED_CODE) {
                    if (response.getBody() == null) {
                        return;
                    }

                    String types = response.getBody().getString();
                    LogUtils.e(TAG, "response :" + types);
                    JSONObject bodyObject = new JSONObject(types);
                    // The isNull checks skip bodies without a type or code; for example,
                    // {"type":"api_gateway","code":80000001} reaches onInvalidDate.
                    if (!bodyObject.isNull("type") && RESPONSE_BODY_TYP.equals(bodyObject.getString("type"))) {
                        if (!bodyObject.isNull("code")) {
                            long code = bodyObject.getLong("code");

                            if (HTTP_SIGNATURE_DATE_ERROR_CODE == code) {
                                if (this.handler != null) {
                                    this.handler.onInvalidDate();
                                }
                            } else if (HTTP_USERNAME_OR_SIGNATURE_MISSING_ERROR_CODE == code
                                    || HTTP_SIGNATURE_NOT_SAME_ERROR_CODE == code
                                    || HTTP_FAILED_TO_RETRIEVE_CREDENTIAL_BY_USERNAME_ERROR_CODE == code) {
                                // Reporting a credential failure needs the config; without it only
                                // a hint about SDK initialisation is logged.
                                if (apiGatewayConfig == null) {
                                    LogUtils.e(TAG, "API Gate Way config is null, is SDK inited?");
                                    return;
                                }
                                // The secret key is masked before logging, while the token is
                                // logged as is under the "Game ID" label.
                                String maskSecretKey = SensitiveUtils.mask(apiGatewayConfig.getSecretKey());
                                LogUtils.e(TAG, "Game ID:" + apiGatewayConfig.getToken() + ", Key:" + maskSecretKey
                                        + ", Please check that they are configured correctly!");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A non-JSON body or a non-numeric code ends up here; it is logged, and the
                // handler is not called.
                LogUtils.e(TAG, "", e);
            }

        }
    }

    /**
     * SDK 内使用，用于一些容易误用的错误情况的处理回调
     */
    public interface Handler {
        /**
         * Invoked when a 401 gateway body carries the signature date error code, after the wrapped
         * callback has received the response.
         */
        void onInvalidDate();
    }
}
