/*
 * Requests a web SSO token for an access key by POSTing it as "access_token" to
 * "/client/web_sso_token" through a newly created ServiceCall. The reply's "error" field is never
 * read. Whenever the body holds a "data" object, an SSOToken is built from it and passed on as a
 * success.
 */
package com.garbelix.operations.migrate.account.service;

import com.garbelix.operations.migrate.account.ssotoken.SSOToken;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.service.request.cgi.builder.ServiceRequestUMSBuilder;
import com.garbelix.operations.migrate.service.request.prefixe.ServiceCall;
import com.garbelix.operations.migrate.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionServiceImpl implements ISessionService {

    private static final String TAG = "SessionServiceImpl";

    @Override
    public void requestSSOToken(final String accessKey, final RequestSSOTokenListener listener) {
        Log.d(TAG, "requets Web SSO Token.");

        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", accessKey);

        ServiceRequest.Builder builder = new ServiceRequestUMSBuilder("/client/web_sso_token")
                .heads(null)
                .parameters(parameters)
                .method(ServiceRequest.RequestMethod.POST)
                .requestFinishListener(new ServiceRequest.ServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException exception, String resultString) {
                        // Transport or request failures go to the listener unchanged with a null
                        // token.
                        if (exception.isOccurred()) {
                            Log.d(TAG, "request is error.");
                            exception.printReadableUniqueCode();
                            listener.onFinished(exception, null);
                        } else {
                            try {
                                // A body that is not JSON, or has no "data" object (including
                                // "data": null), throws here and goes to the catch. An error reply
                                // that still carries a "data" object yields a token.
                                JSONObject birdObj = new JSONObject(resultString);
                                JSONObject dataObj = birdObj.getJSONObject("data");
                                SSOToken token = SSOToken.createFormJson(accessKey, dataObj);
                                listener.onFinished(GPCException.noneException(), token);
                            } catch (JSONException e) {
                                Log.e(TAG, "", e);
                                Log.d(TAG, "json data is invalid.");
                                // All parse failures give the same error: "115005" with "10",
                                // wrapping "5001".
                                listener.onFinished(GPCException.exception("115005", "10").underlyingException(GPCException.exception("5001")), null);
                            }
                        }
                    }
                });

        // A new ServiceCall is created for every request.
        ServiceCall serviceCall = new ServiceCall();
        serviceCall.call(builder.build());
    }
}
