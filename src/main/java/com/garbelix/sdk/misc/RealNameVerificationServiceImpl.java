/*
 * Fetches a user's real-name verification state from the server and turns the JSON reply into a
 * result object. requestState sends the SSO token, user id and game id in a GET request with a
 * timeout argument of 10000. Transport failures go through mapError, which folds the client's
 * integer code into three groups. A reply carrying a non-zero error code, or malformed JSON,
 * becomes its own exception. Every error path delivers a null result.
 */
package com.garbelix.sdk.misc;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState;
import com.garbelix.sdk.realname.service.RealNameVerificationService;
import com.garbelix.sdk.realname.service.VerificationStateListener;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameVerificationServiceImpl implements RealNameVerificationService {

    public static final String LOG_TAG = "RealNameVerificationServiceAGImpl";
    public ILegacyServiceClient legacyClient;

    public RealNameVerificationServiceImpl() {
        this.legacyClient = ModulesManager.serviceFactory().getService();
    }

    /**
     * Examples: codes 4000 and 6000 map to "290103", 5000 and 5001 to "290104", and any other code
     * to "290102". That includes a code that cannot be read as an integer, which stays 0. Each
     * result wraps a new exception that carries the original code.
     */
    public GPCException mapError(GPCException error) {

        // Only the code is copied into the wrapped exception; the original exception object itself
        // is not kept.
        GPCException gpcexception = GPCException.exception(error.getCode());

        int code = 0;

        // If getCodeInteger throws, code stays 0 and the default branch applies.
        try {
            code = error.getCodeInteger();
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "", e);
        }


        switch (code) {
            case 4000:
            case 6000:
                return GPCException.exception("290103", "32").underlyingException(gpcexception);
            case 5000:
                return GPCException.exception("290104", "20").underlyingException(gpcexception);
            case 5001:
                return GPCException.exception("290104", "20").underlyingException(gpcexception);
            default:
                return GPCException.exception("290102", "10").underlyingException(gpcexception);
        }
    }

    @Override
    public void requestState(String ssoToken, String userId, String gameId, final VerificationStateListener listener) {

        Map<String, String> paramMaps = new HashMap<String, String>();

        paramMaps.put("sso_token", ssoToken);
        paramMaps.put("user_id", userId);
        paramMaps.put("game_id", gameId);
        // With a null listener, the reply is dropped without parsing.
        legacyClient.getRequest("/ums/verify/client/get_state", paramMaps, 10000, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.HeadersRequestListener() {
            @Override
            public void onHeadersRequestFinished(GPCException exception, HTTPResponseLowerCaseHeaders responseHeaders, String responseString) {
                if (listener != null) {
                    if (exception.isOccurred()) {
                        listener.onResult(mapError(exception), null);
                    } else {
                        try {
                            JSONObject resultJsonObject = new JSONObject(responseString);
                            GPCRealNameVerificationResult verificationResult = new GPCRealNameVerificationResult();
                            // A missing "error" object or "code" key throws JSONException, which
                            // the catch below reports as malformed.
                            int code = resultJsonObject.getJSONObject("error").getInt("code");
                            if (code == 0) {
                                JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");
                                int stateCode = dataJsonObject.getInt("state");
                                GPCRealNameVerificationState state;
                                // Example: state 1 becomes Authorized, while any value not listed,
                                // such as 3, becomes Unknown rather than an error.
                                switch (stateCode) {
                                    case -2:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationExempted;
                                        break;
                                    case -1:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationUnauthorized;
                                        break;
                                    case 0:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationSumbitted;
                                        break;
                                    case 1:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationAuthorized;
                                        break;
                                    case 2:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationDenied;
                                        break;
                                    default:
                                        state = GPCRealNameVerificationState.GPCRealNameVerificationUnknown;
                                        break;
                                }

                                verificationResult.setState(state);
                                // An is_adult of 0 marks a minor, and any other integer marks an
                                // adult. This field uses has(), so an explicit JSON null here
                                // makes getInt throw and sends the whole reply to the JSON error
                                // path.
                                if (dataJsonObject.has("is_adult")) {
                                    if (dataJsonObject.getInt("is_adult") == 0) {
                                        verificationResult.setMinor(true);
                                    } else {
                                        verificationResult.setMinor(false);
                                    }
                                }

                                // isNull is true both when a key is absent and when it holds JSON
                                // null, so either case leaves the result field at its default.
                                if (!dataJsonObject.isNull("juveniles_level")) {
                                    verificationResult.setJuvenilesLevel(dataJsonObject.getInt("juveniles_level"));
                                }

                                if (!dataJsonObject.isNull("pi")) {
                                    verificationResult.setPi(dataJsonObject.getString("pi"));
                                }

                                if (!dataJsonObject.isNull("extra")) {
                                    JSONObject extraJsonObject = dataJsonObject.getJSONObject("extra");
                                    if (!extraJsonObject.isNull("today_is_legal_holiday")) {
                                        // 0 means today is not a legal holiday; any other integer
                                        // means it is.
                                        if (extraJsonObject.getInt("today_is_legal_holiday") == 0) {
                                            verificationResult.setHoliday(false);
                                        } else {
                                            verificationResult.setHoliday(true);
                                        }
                                    }
                                }

                                // duration and expires_at are copied as raw longs; their units are
                                // not interpreted here.
                                if (!dataJsonObject.isNull("cache")) {
                                    JSONObject cacheJsonObject = dataJsonObject.getJSONObject("cache");
                                    if (!cacheJsonObject.isNull("duration")) {
                                        verificationResult.setDuration(cacheJsonObject.getLong("duration"));
                                    }

                                    if (!cacheJsonObject.isNull("expires_at")) {
                                        verificationResult.setExpiresAt(cacheJsonObject.getLong("expires_at"));
                                    }
                                }

                                listener.onResult(GPCException.noneException(), verificationResult);

                            } else {

                                // A non-zero server code is passed as the third argument, so the
                                // listener can see the server's reason.
                                GPCException gpcException = GPCExceptionUtils.instantiatedException("290101", "10", code);
                                listener.onResult(gpcException, null);
                            }

                        } catch (JSONException e) {
                            LogUtils.e(LOG_TAG, "", e);

                            // Malformed JSON is reported as "290104" wrapping code "301", the same
                            // outer code mapError uses for 5000 and 5001.
                            GPCException gpcException = GPCException.exception("301");
                            listener.onResult(GPCException.exception("290104", "20").underlyingException(gpcException), null);
                        }
                    }
                }
            }
        });
    }

}
