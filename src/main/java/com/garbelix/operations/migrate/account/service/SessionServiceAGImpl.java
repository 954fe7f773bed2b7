/*
 * Fetches a web SSO token for an access key by POSTing it as "access_token" to
 * "/ums/member/sso_token", using the request builder and the service call from ModulesManager. The
 * reply is checked with GeneralResponse before its "data" object is turned into an SSOToken. Each
 * outcome handled here reaches the listener once: either a token with a none-exception, or null
 * with an error.
 */
package com.garbelix.operations.migrate.account.service;

import com.garbelix.operations.migrate.account.ssotoken.SSOToken;
import com.garbelix.operations.migrate.bean.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.service.request.cgi.builder.ServiceRequestAGBuilder;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionServiceAGImpl implements ISessionService {

    private static final String TAG = "SessionServiceAGImpl";

    @Override
    public void requestSSOToken(final String accessKey, final RequestSSOTokenListener listener) {
        Log.d(TAG, "requets Web SSO Token.");

        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", accessKey);

        ServiceRequest.Builder builder = new ServiceRequestAGBuilder("/ums/member/sso_token")
                .heads(null)
                .parameters(parameters)
                .method(ServiceRequest.RequestMethod.POST)
                .requestFinishListener(new ServiceRequest.ServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException exception, String resultString) {
                        // Transport or request failures are passed on unchanged with a null token,
                        // after their code is printed.
                        if (exception.isOccurred()) {
                            Log.d(TAG, "request is error.");
                            exception.printReadableUniqueCode();
                            listener.onFinished(exception, null);
                        } else {
                            try {
                                // Throws JSONException when the body lacks an "error" object with
                                // a "code"; that case lands in the catch below.
                                GeneralResponse generalResponse = GeneralResponse.generator(resultString);
                                if (generalResponse.isSuccess()) {
                                    // The body is parsed a second time because GeneralResponse
                                    // keeps "data" only as a string. A success reply whose "data"
                                    // is null or not an object throws here and ends in the catch.
                                    JSONObject birdObj = new JSONObject(resultString);
                                    JSONObject dataObj = birdObj.getJSONObject("data");
                                    SSOToken token = SSOToken.createFormJson(accessKey, dataObj);
                                    listener.onFinished(GPCException.noneException(), token);
                                } else {
                                    // A non-zero code becomes a GPCException built from that
                                    // code's string.
                                    listener.onFinished(generalResponse.createException(), null);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "", e);
                                Log.d(TAG, "json data is invalid.");
                                // Every parse failure maps to the same error, "115005" with "10",
                                // carrying "5001" as its underlying exception.
                                listener.onFinished(GPCException.exception("115005", "10").underlyingException(GPCException.exception("5001")), null);
                            }
                        }
                    }
                });
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }
}
