/*
 * Sends a game id and SSO token to the server's /cs/goto/forward endpoint and passes the parsed
 * answer to a callback. gotoForward issues a GET with game_id and sso_token as parameters and maps
 * each outcome to a GPCException: 4000 wrapping the transport error code, 8000 wrapping the
 * server's own error, 5001 when the body cannot be read or yields no result, and noneException
 * together with the GotoForwardResult on success.
 */
package com.garbelix.operations.service;

import com.garbelix.operations.helper.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.request.api.HTTPServiceCallback;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.service.bean.GotoForwardResult;
import com.garbelix.operations.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class CSServiceImpl implements ICSService {
    private static final String TAG = "CSServiceImpl";


    @Override
    public void gotoForward(final String game_id, final String sso_token, final OnGotoForwardResultCallback callback) {
        HashMap<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("game_id", game_id);
        params.put("sso_token", sso_token);
        ModulesManager.serviceFactory().getHTTPService().get("/cs/goto/forward", params, headers, new HTTPServiceCallback() {
            @Override
            public void onConnectionError(HTTPRequest request, HTTPException error) {
                if (callback != null) {
                    // The inner exception holds the transport error code as text, e.g. code 7
                    // becomes "7", under the outer code 4000.
                    GPCException exception = GPCException.exception("4000").underlyingException(GPCException.exception("" + error.getError().getCode()));
                    callback.onResult(exception, null);
                }
            }

            @Override
            public void onResponse(HTTPRequest request, HTTPResponse response) {
                LogUtils.d(TAG, "onResponse");
                LogUtils.d(TAG, "response:" + response);
                try {
                    String responseStr = response.getBody().getString();
                    GeneralResponse generalResponse = GeneralResponse.generator(responseStr);
                    // isSuccess is read from the parsed body, so a delivered response can still
                    // fail here; that case is reported as 8000 with the server's error wrapped
                    // inside.
                    if (generalResponse.isSuccess()) {
                        GotoForwardResult validateSSOTokenResult = GotoForwardResult.create(generalResponse.getData());
                        // A success envelope whose data gives no result is reported as 5001, the
                        // same code as an unreadable body.
                        if (null == validateSSOTokenResult) {
                            GPCException exception = GPCException.exception("5001");
                            callback.onResult(exception, null);
                            return;
                        }
                        if (callback != null) {
                            GPCException exception = GPCException.noneException();
                            callback.onResult(exception, validateSSOTokenResult);
                        }
                    } else {
                        if (callback != null) {
                            GPCException exception = GPCException.exception("8000").underlyingException(generalResponse.createException());
                            callback.onResult(exception, null);
                        }
                    }
                } catch (Exception e) {
                    // The callback calls above sit inside this try, so an exception thrown by the
                    // callback also lands here and leads to a second onResult, this time with
                    // 5001.
                    LogUtils.e(TAG, "", e);
                    if (callback != null) {
                        GPCException ex = GPCException.exception("5001");
                        callback.onResult(ex, null);
                    }
                }
            }
        });
    }
}
