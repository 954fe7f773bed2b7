/*
 * Sends the consent-mode check to the gateway and turns its answer into a
 * GPCAgreementSigningStatus. The legacy service client calls back with a transport exception, a
 * status code and a body. These pass three checks in order: transport, the envelope's success,
 * then parsing of the data. Each failing check reports its own code with a null status. The status
 * code is not looked at.
 */
package com.garbelix.sdk.agreementsigning.service;

import com.garbelix.sdk.agreementsigning.bean.GPCAgreementSigningStatus;
import com.garbelix.sdk.agreementsigning.listener.GPCStatusRequestListener;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the API gateway whether agreements are pending the player's signing (consent mode check).
 */
public class AgreementSigningServiceV2 {
    private static final String TAG = "AgreementSigningServiceV2";

    private final ILegacyServiceClient serviceClient;

    public AgreementSigningServiceV2() {
        // Fetched once here, so every check made by this instance goes through the same client.
        serviceClient = ModulesManager.serviceFactory().getService();
    }

    /**
     * POST /agreementsigning/consentmode/check with the web SSO token, the family's dps (comma
     * separated) and the query (JSON, "" without one). Failures: no answer 320102 (over the
     * transport's code), an answer that cannot be read 320103, an error of the server 320104 over
     * its code, with its message as the suggestion.
     */
    public void checkAgreementsPendingSigning(String ssoToken, String dps, String query,
                                              final GPCStatusRequestListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("sso_token", ssoToken);
        params.put("dps", dps);
        params.put("query", query);
        serviceClient.postRequest("/agreementsigning/consentmode/check", params, new GPCDefaultRequestHeaders(),
                new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException exception, Integer statusCode, String responseString) {
                        // Transport failure is checked first, since the body then has nothing
                        // worth parsing.
                        if (exception.isOccurred()) {
                            // The transport's exception stays underneath, so its own code is not
                            // lost behind 320102.
                            listener.onResponse(GPCException.exception("320102", "32").underlyingException(exception), null);
                            return;
                        }
                        GPCAgreementSigningStatus status;
                        try {
                            // If the envelope cannot be read, this throws into the catch below and
                            // is reported as 320103.
                            GPCGeneralResponse response = GPCGeneralResponse.generatorV2(responseString);
                            if (!response.isSuccess()) {
                                listener.onResponse(GPCException.exception("320104", response.getError().getMessage(), "10",
                                        response.createException()), null);
                                return;
                            }
                            // Inside parse, getInt throws when "status" is missing, which also
                            // ends as 320103. The other fields fall back to 0, "" or null.
                            status = parse(new JSONObject(response.getData()));
                        } catch (Exception e) {
                            // The stack is logged with an empty message; the listener only gets
                            // the code.
                            LogUtils.e(TAG, "", e);
                            listener.onResponse(GPCException.exception("320103", "20"), null);
                            return;
                        }
                        // Reached only after a successful parse, so the status here is non-null.
                        listener.onResponse(GPCException.noneException(), status);
                    }
                });
    }

    /**
     * {"status", "pop_up", "user_region", "guardian_verification": {"childhood": {}}}.
     */
    private static GPCAgreementSigningStatus parse(JSONObject data) throws Exception {
        GPCAgreementSigningStatus status = new GPCAgreementSigningStatus();
        status.setAgreementSigningStatusValue(data.getInt("status"));
        // A missing pop_up reads as 0, which means no pop-up.
        status.setPopUp(data.optInt("pop_up"));
        status.setUserRegion(data.optString("user_region"));
        // Absent guardian_verification leaves getGuardianVerification null. If it is present
        // without childhood, the result is an info whose getChildhood is null.
        JSONObject guardian = data.optJSONObject("guardian_verification");
        if (guardian != null) {
            GPCAgreementSigningStatus.GuardianVerificationInfo info = new GPCAgreementSigningStatus.GuardianVerificationInfo();
            // Only the presence of childhood is read; the new Childhood's GuardianVerification is
            // left null.
            if (guardian.optJSONObject("childhood") != null) {
                info.setChildhood(new GPCAgreementSigningStatus.Childhood());
            }
            status.setGuardianVerification(info);
        }
        return status;
    }
}
