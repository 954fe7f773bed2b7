/*
 * Collects the parameters, attaches a finish listener and passes the built request to the service
 * call from ModulesManager. The method returns before the answer arrives. Later, the listener
 * turns the transport result or the server's answer into exactly one callback call.
 */
package com.garbelix.sdk.player.relationship.internal.service;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.player.relationship.GPCPlayerRelationshipRecordPanelActionCallback;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Posts the action with the player's id and the current session's access key through the API
 * gateway. A failed request is answered with its exception, a refused report with the server's
 * code, an answer that cannot be read with 5001.
 */
public class PlayerRelationshipService implements IPlayerRelationshipService {
    private static final String TAG = "PlayerRelationshipService";

    @Override
    public void reportPlayerRelationshipPanelAction(String playerUniqueId, String panelAction,
                                                    final GPCPlayerRelationshipRecordPanelActionCallback callback) {
        HashMap<String, String> parameters = new HashMap<>();
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // With no current session the token is sent as an empty string rather than left out, so
        // the key is always present.
        parameters.put("access_token", session == null ? "" : session.getAccesskey());
        parameters.put("player_unique_id", playerUniqueId);
        parameters.put("action", panelAction);

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/player_relationship/panel/action");
        // No extra headers are sent. The listener is attached before build, so the request passed
        // to call carries it.
        builder.heads(null).parameters(parameters).method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException exception, String response, GPCServiceRequest.ResponseExtraData extraData) {
                        // The exception is read without a null check, so this relies on an
                        // exception object on every finish. isOccurred tells failure apart from
                        // success.
                        if (exception.isOccurred()) {
                            LogUtils.w(TAG, "report failed, trace id " + extraData.getTraceId());
                            callback.onResult(exception);
                            return;
                        }
                        try {
                            // Parsing failures throw JSONException, which sends the flow to the
                            // 5001 branch below.
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generatorV2(response);
                            // For example, a parsed answer that is not a success gives the
                            // callback the exception createException builds from that answer, not
                            // the none exception.
                            callback.onResult(generalResponse.isSuccess() ? GPCException.noneException()
                                    : generalResponse.createException());
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "", e);
                            callback.onResult(GPCException.exception("5001"));
                        }
                    }
                });

        // This only starts the request. The callback runs later, when the service call finishes.
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }
}
