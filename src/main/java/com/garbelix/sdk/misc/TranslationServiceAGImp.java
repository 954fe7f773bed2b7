/*
 * Sends text to the translation endpoint for a game and language pair fixed at construction, then
 * turns the reply into plain maps for a listener. Both translate methods build the same parameters
 * with buildRequestParams, add the texts and post with a fixed 15000 argument and the caller's
 * seconds converted to milliseconds. They differ only in the reply shape: a JSON array becomes a
 * list, a JSON object becomes a map keyed by its keys. A transport error is passed on unchanged, a
 * non-success reply is wrapped under "250104", and a parse failure gives "250103" built with the
 * caller's exception prefix.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.translate.service.TranslateForNameTextsListener;
import com.garbelix.sdk.translate.service.TranslateListener;
import com.garbelix.sdk.translate.service.TranslationService;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationServiceAGImp implements TranslationService {
    public static final String TAG = "TranslationServiceAGImp";

    /**
     * These fields are public and read by buildRequestParams at call time, so changing them
     * affects later requests.
     */
    public ILegacyServiceClient serviceClient;
    public String gameId;
    public String sourceLanguage;
    public String targetLanguage;

    public TranslationServiceAGImp(String gameId, String sourceLanguage, String targetLanguage) {
        this.gameId = gameId;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        serviceClient = ModulesManager.serviceFactory().getService();
    }

    @Override
    public void translate(String ssoToken, String text, int retries, int timeoutSeconds, final int exceptionPrefix, final TranslateListener listener) {

        // buildRequestParams returns a new map on each call, so the texts added below never carry
        // over between requests.
        HashMap<String, String> params = buildRequestParams(ssoToken, retries);

        // The texts field is sent exactly as the caller passed it; no splitting or encoding
        // happens here.
        params.put("texts", text);

        final ILegacyServiceClient.GeneralRequestListener requestListener = (exception, responseStatus, responseBody) -> {
            if (exception.isOccurred()) {
                listener.onFailed(exception);
                return;
            }

            try {
                GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(responseBody);

                if (generalResponse.isSuccess()) {
                    JSONArray jsonArray = new JSONArray(generalResponse.getData());
                    List<HashMap<String, String>> resultList = new ArrayList<>();
                    // The output keeps the array order, one map per element; a missing "t" makes
                    // getString throw, which fails the whole reply with 250103 instead of skipping
                    // that element.
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        HashMap<String, String> resultMap = new HashMap<>();
                        resultMap.put("t", jsonObject.getString("t"));
                        // isNull is true for an absent key or a JSON null, so such keys are left
                        // out of the map rather than stored as null.
                        if (!jsonObject.isNull("l"))
                            resultMap.put("l", jsonObject.getString("l"));
                        if (!jsonObject.isNull("p"))
                            resultMap.put("p", jsonObject.getString("p"));
                        resultList.add(resultMap);
                    }
                    listener.onTranslated(resultList);
                    return;
                }

                GPCException exception1 = generalResponse.createException();
                exception1.printReadableUniqueCode();
                listener.onFailed(GPCException.exception("250104", "20").underlyingException(exception1));
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
                // Only this parse-failure path uses exceptionPrefix; the transport and
                // server-error paths ignore it.
                listener.onFailed(GPCExceptionUtils.instantiatedException("250103", "20", exceptionPrefix));
            }
        };

        // timeoutSeconds * 1000 is int arithmetic, so values above 2147483 seconds overflow before
        // reaching the client.
        serviceClient.postRequest("/common/translation/get", params, 15000, timeoutSeconds * 1000, new GPCDefaultRequestHeaders(), requestListener);
    }

    @Override
    public void translateForNameTexts(String ssoToken, String text, int retries, int timeoutSeconds, final int exceptionPrefix, final TranslateForNameTextsListener listener) {
        HashMap<String, String> params = buildRequestParams(ssoToken, retries);

        params.put("texts", text);

        final ILegacyServiceClient.GeneralRequestListener requestListener = (exception, responseStatus, responseBody) -> {
            if (exception.isOccurred()) {
                listener.onFailed(exception);
                return;
            }

            try {
                GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(responseBody);

                if (generalResponse.isSuccess()) {
                    // Each top-level key maps to its own entry map; the result is a HashMap, so
                    // the reply's key order is not kept.
                    JSONObject jsonObject = new JSONObject(generalResponse.getData());
                    HashMap<String, HashMap<String, String>> resultList = new HashMap<>();
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        JSONObject result = jsonObject.getJSONObject(k);
                        HashMap<String, String> resultMap = new HashMap<>();
                        resultMap.put("t", result.getString("t"));
                        if (!result.isNull("l"))
                            resultMap.put("l", result.getString("l"));
                        if (!result.isNull("p"))
                            resultMap.put("p", result.getString("p"));
                        resultList.put(k, resultMap);
                    }
                    listener.onTranslated(resultList);
                    return;
                }

                GPCException exception1 = generalResponse.createException();
                exception1.printReadableUniqueCode();
                listener.onFailed(GPCException.exception("250104", "20").underlyingException(exception1));
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
                listener.onFailed(GPCExceptionUtils.instantiatedException("250103", "20", exceptionPrefix));
            }
        };

        serviceClient.postRequest("/common/translation/get", params, 15000, timeoutSeconds * 1000, new GPCDefaultRequestHeaders(), requestListener);
    }

    /**
     * "source" is left out when sourceLanguage is null or empty, while "target" is always put even
     * if null; retries is sent as decimal text and version is always "3".
     */
    public HashMap<String, String> buildRequestParams(String ssoToken, int retries) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sso_token", ssoToken);
        params.put("retries", String.valueOf(retries));
        params.put("version", "3");
        params.put("game_id", gameId);
        if (!TextUtils.isEmpty(sourceLanguage)) {
            params.put("source", sourceLanguage);
        }
        params.put("target", targetLanguage);
        return params;
    }
}
