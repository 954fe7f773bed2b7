/*
 * Requests a web SSO token for an access token with a POST to "/ums/member/sso_token", built by
 * GPCServiceRequestAGBuilder and sent through the service call from ModulesManager. The finish
 * listener forwards transport errors unchanged and uses GPCGeneralResponse to decide success. On
 * success it builds a GPCSSOToken from the response's "data" object and the original access token.
 * Every outcome, including JSON failures mapped to 115005, hands the response trace id to the
 * listener.
 */
package com.garbelix.sdk.account.service;

import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCSessionServiceAGImpl implements GPCSessionService {

    private static final String TAG = "GPCSessionServiceAGImpl";


    @Override
    public void requestSSOToken(final String accessToken, final RequestSSOTokenListener listener) {

        LogUtils.d(TAG, "requets Web SSO Token.");

        HashMap<String, String> paramsParams = new HashMap<>();
        paramsParams.put("access_token", accessToken);

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/sso_token");
        builder
                .heads(null)
                .parameters(paramsParams)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException e, String rawResponse, GPCServiceRequest.ResponseExtraData extraData) {
                        // Transport failures print their readable unique code and are forwarded
                        // unchanged with a null token.
                        if (e.isOccurred()){
                            LogUtils.d(TAG, "request is error.");
                            e.printReadableUniqueCode();
                            listener.onFinished(e, null, extraData.getTraceId());
                            return;
                        }
                        GPCGeneralResponse gpaResponse;
                        try {
                            // GPCGeneralResponse parses the body to judge success. On success the
                            // body is parsed a second time as a JSONObject to reach "data", and
                            // accessToken is paired with that object. On failure the general
                            // response builds the exception itself.
                            gpaResponse = GPCGeneralResponse.generator(rawResponse);

                            if(gpaResponse.isSuccess()){
                                JSONObject jsonObject = new JSONObject(rawResponse);

                                JSONObject data = jsonObject.getJSONObject("data");
                                GPCSSOToken ssoToken = GPCSSOToken.createFormJson(accessToken, data);
                                listener.onFinished(GPCException.noneException(), ssoToken, extraData.getTraceId());
                            }else {
                                listener.onFinished(gpaResponse.createException(), null, extraData.getTraceId());
                            }

                        } catch (JSONException je) {
                            LogUtils.e(TAG, "", je);
                            LogUtils.d(TAG, "json data is invalid.");
                            // A JSONException from either parse, or from building the token, is
                            // reported as 115005 over 5001 with a null token.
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

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());

    }

}
