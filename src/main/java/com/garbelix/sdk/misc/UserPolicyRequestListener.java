/*
 * Turns the outcome of a user policy request into a call on GPCUserPolicyListener: a scenario
 * policy built from the response data on success, or an exception with null otherwise. An
 * underlying 401 gives "381105" wrapping the server's error code from the response body. Other
 * request errors go through GPCUGCErrorCode.UGC_GET_USER_POLICY, and any exception thrown while
 * handling either branch gives "381104". No callback is made when the listener is null.
 */
package com.garbelix.sdk.misc;

import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.blacklistedword.GPCUGCErrorCode;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentScenarioPolicy;
import com.garbelix.sdk.blacklistedword.listener.GPCUserPolicyListener;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.util.LogUtils;

import org.json.JSONObject;

public class UserPolicyRequestListener implements GPCServiceRequest.GPCServiceRequestFinishListener {
    private final UserGeneratedContentService userGeneratedContentService;
    private final GPCUserPolicyListener listener;

    public UserPolicyRequestListener(UserGeneratedContentService userGeneratedContentService, GPCUserPolicyListener listener) {
        this.userGeneratedContentService = userGeneratedContentService;
        this.listener = listener;
    }

    @Override
    public void onFinished(GPCException exception, String responseString, GPCServiceRequest.ResponseExtraData extra) {
        try {
            if (exception.isOccurred()) {
                LogUtils.d("UserGeneratedContentService", "request is error.");
                String statusCode = String.valueOf(401);
                // HTTP 401 Unauthorized
                if (statusCode.equals(exception.getUnderlyingException().getCode())) {
                    // The 401 body is still parsed for the server's error code; if it cannot be
                    // parsed, the catch reports 381104 instead of 381105.
                    GPCGeneralResponse response = GPCGeneralResponse.generatorV2(responseString);
                    GPCException httpException = GPCException.exception(String.valueOf(response.getError().getCode()));
                    GPCException exception1 = GPCException.exception("381105");
                    exception1.underlyingException(httpException);
                    if (listener != null) {
                        listener.onComplete(exception1, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onComplete(GPCUGCErrorCode.UGC_GET_USER_POLICY.generate(exception), null);
                    }
                }
            } else {
                GPCGeneralResponse response = GPCGeneralResponse.generatorV2(responseString);
                JSONObject data = new JSONObject(response.getData());
                // A new policy object is built from each response's data; if that constructor
                // throws, the catch reports it as 381104, the same as a JSON parse error.
                GPCUserGeneratedContentScenarioPolicy scenarioPolicy = new GPCUserGeneratedContentScenarioPolicy(data);
                if (listener != null) {
                    listener.onComplete(GPCException.noneException(), scenarioPolicy);
                }
            }
        } catch (Exception e) {
            GPCException exception2 = GPCException.exception("381104");
            if (listener != null) {
                listener.onComplete(exception2, null);
            }
        }
    }
}
