/*
 * Builds the POST parameters of two gateway calls and sends them through the module's service
 * call. A listener built for each call handles the reply. Both calls start from userParameters,
 * which reads the current session at call time. sendDetectRequest adds the content fields, and
 * requestUserPolicy takes its game id from the SDK configuration instead of from the caller.
 */
package com.garbelix.sdk.misc;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentDetectResult;
import com.garbelix.sdk.blacklistedword.listener.GPCDetectResultListener;
import com.garbelix.sdk.blacklistedword.listener.GPCUserPolicyListener;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;

import java.util.HashMap;

/**
 * The content-check service of the API gateway: the check of one content (/ugc/c/detect) and the
 * user's policy in a scenario (/ugc/c/user_policy) in the SDK's game, both for the current
 * session's user.
 */
public class UserGeneratedContentService {

    public void sendDetectRequest(DetectRequestInfo info, GPCDetectResultListener listener) {
        // The result is filled from the request before sending, so the listener can hand back a
        // result that carries the queue tag and content to match it by; the listener used is the
        // one passed in, not info's own.
        GPCUserGeneratedContentDetectResult result = new GPCUserGeneratedContentDetectResult();
        result.setScenario(info.getScenario());
        result.setQueueTag(info.getQueueTag());
        result.setContent(info.getContent());
        result.setPayload(info.getPayload());
        result.setDataId(info.getDataId());
        result.setDataType(info.getDataType());

        HashMap<String, String> parameters = userParameters(info.getAppId(), info.getGameId());
        // content and queue_tag are always put, even when null; data_id, data_type and payload
        // only when present.
        parameters.put("content", info.getContent());
        parameters.put("queue_tag", info.getQueueTag());
        putIfPresent(parameters, "data_id", info.getDataId());
        putIfPresent(parameters, "data_type", info.getDataType());
        putIfPresent(parameters, "payload", info.getPayload());
        call("/ugc/c/detect", parameters, new DetectResultRequestListener(this, listener, result));
    }

    public void requestUserPolicy(String appId, GPCUserPolicyListener listener) {
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        call("/ugc/c/user_policy", userParameters(appId, gameId), new UserPolicyRequestListener(this, listener));
    }

    private static HashMap<String, String> userParameters(String appId, String gameId) {
        HashMap<String, String> parameters = new HashMap<>();
        putIfPresent(parameters, "app_id", appId);
        putIfPresent(parameters, "game_id", gameId);
        // With no current session the call goes out without user_id instead of failing.
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        putIfPresent(parameters, "user_id", session == null ? null : session.getUserId());
        return parameters;
    }

    private static void putIfPresent(HashMap<String, String> parameters, String key, String value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }

    private static void call(String path, HashMap<String, String> parameters,
                             GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        GPCServiceRequest request = new GPCServiceRequestAGBuilder(path)
                .method(GPCServiceRequest.RequestMethod.POST)
                .parameters(parameters)
                .requestFinishListener(listener)
                .build();
        ModulesManager.serviceFactory().getServiceCall().call(request);
    }
}
