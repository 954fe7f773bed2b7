/*
 * Requests a web SSO token for an access token with a POST to "/client/web_sso_token", built by
 * GPCServiceRequestUMSBuilder. Unlike the AG variant, no error code or general response is
 * checked: success depends only on reading the "data" object and building a GPCSSOToken from it.
 * Transport errors are forwarded unchanged. JSON failures become 115005 over 5001, and every
 * outcome carries the response trace id.
 */
package com.garbelix.sdk.account.service;

import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestUMSBuilder;
import com.garbelix.sdk.service.request.prefixe.GPCSDKServiceCall;
import com.garbelix.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCSessionServiceImpl implements GPCSessionService {

    private static final String TAG = "GPCSessionServiceImpl";


    @Override
    public void requestSSOToken(final String accessToken, final RequestSSOTokenListener listener) {

        LogUtils.d(TAG, "requets Web SSO Token.");

        HashMap<String, String> paramsParams = new HashMap<>();
        paramsParams.put("access_token", accessToken);

        GPCServiceRequestUMSBuilder builder = new GPCServiceRequestUMSBuilder("/client/web_sso_token");
        builder
                .heads(null)
                .parameters(paramsParams)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException e, String rawResponse, GPCServiceRequest.ResponseExtraData extraData) {
                        if (e.isOccurred()){
                            LogUtils.d(TAG, "request is error.");
                            e.printReadableUniqueCode();
                            listener.onFinished(e, null, extraData.getTraceId());
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(rawResponse);

                            // A missing or non-object "data" throws JSONException and is reported
                            // as a parse failure with a null token.
                            JSONObject data = jsonObject.getJSONObject("data");
                            GPCSSOToken ssoToken = GPCSSOToken.createFormJson(accessToken, data);
                            listener.onFinished(GPCException.noneException(), ssoToken, extraData.getTraceId());

                        } catch (JSONException je) {
                            LogUtils.e(TAG, "", je);
                            LogUtils.d(TAG, "json data is invalid.");
                            listener.onFinished(
                                    GPCException
                                            .exception("115005","10")
                                            .underlyingException(
                                                    GPCException.exception("5001")
                                            ),
                                    null,
                                    extraData.getTraceId());
                        }
                    }
                });

        // A new GPCSDKServiceCall is created for each request instead of taking the service call
        // from ModulesManager.
        final GPCSDKServiceCall serviceCall = new GPCSDKServiceCall();
        serviceCall.call(builder.build());

    }
}
