/*
 * Sends three subscription requests to the payment gateway (check, availability and notify) and
 * turns each reply into a callback on the caller's listener. Every method builds a string
 * parameter map, adds the headers from headersDelegate, posts the request through the module
 * service call, and hands completion to a RequestFinishListenerWrapper subclass. The wrapper sorts
 * each reply into a success, a failure the server reported, or a transport or parse error. The
 * subclass then maps each case to an exception plus a result object. parseSubscriptionResult
 * serves both the success path and the server-failure path of checkSubscription. Calls are
 * asynchronous, so results arrive only through the listeners.
 */
package com.garbelix.sdk.payment;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCPaymentPayload;
import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;
import com.garbelix.sdk.payment.service.SubscriptionService;
import com.garbelix.sdk.payment.service.bean.GPCCheckSubscriptionResult;
import com.garbelix.sdk.payment.service.bean.GPCNotifySubscriptionResult;
import com.garbelix.sdk.payment.service.bean.GPCNotifySubscriptionResultState;
import com.garbelix.sdk.payment.service.bean.GPCRequestRetryProfile;
import com.garbelix.sdk.payment.service.bean.GPCSubscriptionReceiptData;
import com.garbelix.sdk.payment.service.listener.GPCCheckSubscriptionListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionAvailableListener;
import com.garbelix.sdk.payment.service.listener.GPCSubscriptionNotifiedListener;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionGatewayServiceImpl implements SubscriptionService {

    public static final String TAG = "SubscriptionGatewayServiceAGImpl";

    /**
     * Headers are read from this delegate when each request is built, so replacing the field
     * affects only requests started afterwards.
     */
    public HTTPRequestHeadersDelegate headersDelegate = new GatewayRequestHeadersDelegate();

    @Override
    public void checkSubscription(String uid, String gameCode, String iTunesPurchaseToken, List<GPCSubscriptionReceiptData> receiptDataList, String payloadString, final GPCCheckSubscriptionListener checkSubscriptionListener) {

        final Map<String, String> params = new HashMap<>();
        params.put("user_id", uid);
        params.put("game_id", gameCode);
        params.put("product_id", iTunesPurchaseToken);

        // A null or empty list still sends receipt_data as the text of an empty JSON array, so the
        // field is present in every check request.
        if (receiptDataList == null || receiptDataList.size() == 0) {
            params.put("receipt_data", new JSONArray().toString());
        } else {
            final JSONArray receiptArray = new JSONArray();
            // Each receipt's original JSON is parsed on its own; an entry that fails to parse is
            // logged and left out, and the others are still sent.
            for (GPCSubscriptionReceiptData receiptData : receiptDataList) {
                try {
                    JSONObject receiptJson = new JSONObject(receiptData.getOriginalJson());
                    receiptArray.put(receiptJson);
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
            }

            params.put("receipt_data", receiptArray.toString());
        }

        params.put("payload", payloadString);

        // Posts to the check endpoint; every outcome path of the anonymous wrapper below ends in a
        // call to checkSubscriptionListener.
        final GPCServiceRequest.Builder builder = new GPCServiceRequestAGBuilder("/pay/gateway/android/sub/check_subscription")
                .heads(headersDelegate.getHeaders())
                .parameters(params)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new RequestFinishListenerWrapper() {

                    @Override
                    public void handleSuccess(JSONObject data) {
                        GPCCheckSubscriptionResult subscriptionData;

                        try {
                            // Field parse failures are absorbed inside parseSubscriptionResult, so
                            // a partly filled result can still be delivered here with no error.
                            subscriptionData = parseSubscriptionResult(data);

                            checkSubscriptionListener.onResult(GPCException.noneException(), subscriptionData);
                        } catch (Exception e) {
                            LogUtils.e(SubscriptionGatewayServiceImpl.TAG, "", e);
                            handleUnknownError();
                        }
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        GPCCheckSubscriptionResult subscriptionData;
                        try {
                            // Unlike the success path, this parses the full raw reply text rather
                            // than its data part, so subscription fields are read from the top
                            // level of the reply. They are delivered next to an exception built
                            // from the server's error code.
                            String dataString = response.getRaw();
                            JSONObject data = new JSONObject(dataString);
                            GPCException exception = GPCExceptionUtils.instantiatedException("121304", "10", response.getError().getCode());
                            subscriptionData = parseSubscriptionResult(data);
                            checkSubscriptionListener.onResult(exception, subscriptionData);
                        } catch (Exception e) {
                            LogUtils.e(SubscriptionGatewayServiceImpl.TAG, "", e);
                            handleUnknownError();
                        }
                    }

                    @Override
                    public void handleErrorCode(int cgiError) {
                        // Transport failures and unreadable replies arrive here, and the listener
                        // gets a null result.
                        handleError("121302", cgiError);
                    }

                    private void handleUnknownError() {
                        GPCCheckSubscriptionResult subscriptionData = null;
                        // Used when the reply or the listener call throws; the code passed is
                        // fixed at 5001 rather than taken from the server.
                        checkSubscriptionListener.onResult(GPCExceptionUtils.instantiatedException("121303", "20", 5001), subscriptionData);
                    }

                    private void handleError(String errorCode, int cgiCode) {
                        GPCCheckSubscriptionResult subscriptionData = null;
                        checkSubscriptionListener.onResult(GPCExceptionUtils.instantiatedException(errorCode, "20", cgiCode), subscriptionData);
                    }
                });
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    /**
     * Reads optional fields from a JSON reply into a new result; a key that is absent or JSON null
     * leaves the matching property at its default. The body runs inside a catch of Throwable, so a
     * bad field is logged and the properties set before it are kept, and the declared
     * JSONException does not escape from that block.
     */
    public final GPCCheckSubscriptionResult parseSubscriptionResult(JSONObject originalData) throws JSONException {

        GPCCheckSubscriptionResult subscriptionData = new GPCCheckSubscriptionResult();

        try {

            // Works on a copy made by re-parsing the text form, so the caller's object is not
            // changed.
            JSONObject data = new JSONObject(originalData.toString());

            if (!data.isNull("changeable")) {
                subscriptionData.setChangeable(data.getBoolean("changeable"));
            }

            if (!data.isNull("promotion_tag")) {
                subscriptionData.setPromotionTag(data.getString("promotion_tag"));
            }

            if (!data.isNull("promotion_token")) {
                subscriptionData.setPromotionToken(data.getString("promotion_token"));
            }

            if (!data.isNull("linked_product_id")) {
                subscriptionData.setLinkedProductId(data.getString("linked_product_id"));
            }

            // The subscription payload is attached only when both expires_at and payload are
            // present; with expires_at alone, the expiry is parsed but never stored on the result.
            if (!data.isNull("expires_at")) {
                GPCSubscriptionPayload subscriptionPayload = new GPCSubscriptionPayload();
                subscriptionPayload.setExpiredAt(data.getLong("expires_at"));
                try {
                    if (!data.isNull("payload")) {
                        String chaId = "";
                        int serverId = 0;
                        Map<String, String> paramsMap = new HashMap<>();
                        // payload holds a JSON object encoded as a string. Example:
                        // {"cha_id":"c1","server_id":"7","lv":"3"} gives chaId c1, serverId 7 and
                        // extra values {lv=3}; missing keys leave chaId empty and serverId 0.
                        JSONObject payloadPair = new JSONObject(data.getString("payload"));
                        Iterator<String> keys = payloadPair.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String valueStr = payloadPair.getString(key);
                            if ("cha_id".equals(key)) {
                                chaId = valueStr;
                            } else if ("server_id".equals(key)) {
                                serverId = payloadPair.getInt(key);
                            } else {
                                paramsMap.put(key, valueStr);
                            }
                        }
                        LogUtils.d(TAG, "subscribed cha_id：" + chaId + ", server_id:" + serverId);
                        GPCPaymentPayload payload = new GPCPaymentPayload(chaId, serverId);
                        payload.getVaules().putAll(paramsMap);
                        subscriptionPayload.setAssociatedPaymentPayload(payload);
                        subscriptionData.setSubscriptionPayload(subscriptionPayload);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
            }
        } catch (Throwable e) {
            LogUtils.e(TAG, "", e);
        }
        return subscriptionData;
    }

    @Override
    public void isSubscriptionAvailable(String userId, String gameCode, String productId, final GPCSubscriptionAvailableListener isSubscriptionAvailableListener) {
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("game_id", gameCode);
        params.put("item_id", productId);

        // On success the reply must contain is_available, otherwise the unknown-error path reports
        // false.
        final GPCServiceRequest.Builder builder = new GPCServiceRequestAGBuilder("/pay/gateway/trade/app/is_subscription_available")
                .heads(headersDelegate.getHeaders())
                .parameters(params)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new RequestFinishListenerWrapper() {

                    @Override
                    public void handleSuccess(JSONObject data) {
                        boolean result;
                        try {
                            result = data.getBoolean("is_available");
                            isSubscriptionAvailableListener.onResult(GPCException.noneException(), result, null);
                        } catch (Exception e) {
                            LogUtils.e(SubscriptionGatewayServiceImpl.TAG, "", e);
                            handleUnknownError();
                        }
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        // A failure the server reported is delivered as not available, with the
                        // server's error code and a new retry profile.
                        boolean result = false;
                        GPCRequestRetryProfile requestRetryProfile;
                        try {
                            requestRetryProfile = new GPCRequestRetryProfile();

                            isSubscriptionAvailableListener.onResult(GPCExceptionUtils.instantiatedException("120604", "10", response.getError().getCode()), result, requestRetryProfile);
                        } catch (Exception e) {
                            LogUtils.e(SubscriptionGatewayServiceImpl.TAG, "", e);
                            handleUnknownError();
                        }
                    }

                    @Override
                    public void handleErrorCode(int cgiError) {
                        handleError("120502", cgiError);
                    }

                    // Fallback for reply or listener exceptions; reports false with a fixed code
                    // of 5001 and no retry profile.
                    public final void handleUnknownError() {
                        boolean result = false;
                        isSubscriptionAvailableListener.onResult(GPCExceptionUtils.instantiatedException("120603", "20", 5001), result, null);
                    }

                    private void handleError(String errorCode, int cgiCode) {
                        boolean result = false;
                        isSubscriptionAvailableListener.onResult(GPCExceptionUtils.instantiatedException("120602", "20", 5001), result, null);
                    }
                });

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void notifySubscription(GPCSDKConstant.PaymentType paymentType, String userId, String gameCode, String iTunesPurchaseToken, String iTunesPublicKey, String transactionId, String payloadString, final GPCSubscriptionNotifiedListener subscriptionNotifiedListener) {

        // User, game, signature and transaction fields go into the parameters, while the payload
        // and the signed data are sent in the request body through body().
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("game_id", gameCode);
        params.put("signature", iTunesPublicKey);
        params.put("transaction_id", transactionId);

        final Map<String, String> body = new HashMap<>();
        body.put("payload", payloadString);
        body.put("signed_data", iTunesPurchaseToken);

        final GPCServiceRequest.Builder builder = new GPCServiceRequestAGBuilder("/pay/gateway/android/sub/notify")
                .heads(headersDelegate.getHeaders())
                .body(body)
                .parameters(params)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new RequestFinishListenerWrapper() {

                    @Override
                    public void handleSuccess(JSONObject data) {
                        GPCNotifySubscriptionResult result;
                        try {
                            result = new GPCNotifySubscriptionResult();
                            result.state = GPCNotifySubscriptionResultState.SUCCESS;
                            // A success reply without u_id throws here and is reported through
                            // handleError as a failure with code 5001.
                            result.userId = data.getString("u_id");
                            subscriptionNotifiedListener.onResult(GPCException.noneException(), result, null);
                        } catch (Exception e) {
                            handleError("120503", 5001);
                        }
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        GPCNotifySubscriptionResult result;
                        try {
                            result = new GPCNotifySubscriptionResult();
                            // The gateway rejected the notification, so the listener receives a
                            // FAIL result, the server's error code and a retry profile; the other
                            // failure paths pass no retry profile.
                            result.state = GPCNotifySubscriptionResultState.FAIL;

                            GPCRequestRetryProfile requestRetryProfile = new GPCRequestRetryProfile();

                            subscriptionNotifiedListener.onResult(GPCExceptionUtils.instantiatedException("120504", "20", response.getError().getCode()), result, requestRetryProfile);
                        } catch (Exception e) {
                            LogUtils.e(SubscriptionGatewayServiceImpl.TAG, "", e);
                            handleError("120503", 5001);
                        }
                    }

                    @Override
                    public void handleErrorCode(int cgiError) {
                        handleError("120502", cgiError);
                    }

                    // Common failure exit: it builds a FAIL result instead of passing null, so
                    // listeners can read state on every outcome.
                    public final void handleError(final String errorCode, final int cgiCode) {
                        GPCNotifySubscriptionResult result;
                        result = new GPCNotifySubscriptionResult();
                        result.state = GPCNotifySubscriptionResultState.FAIL;
                        subscriptionNotifiedListener.onResult(GPCExceptionUtils.instantiatedException(errorCode, "20", cgiCode), result, null);
                    }
                });
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    /**
     * Parses the gateway response and dispatches it to the success,
     * general-response or error-code handler.
     */
    public abstract static class RequestFinishListenerWrapper implements GPCServiceRequest.GPCServiceRequestFinishListener {
        public static final String TAG = "RFListenerWrapper";

        /**
         * With no transport error, the reply envelope goes to handleSuccess when it reports
         * success and to handleGeneralResponse otherwise. Any exception in between, including one
         * thrown out of a handler, becomes handleErrorCode(5001).
         */
        @Override
        public void onFinished(GPCException error, String originalResponse, GPCServiceRequest.ResponseExtraData extraData) {
            if (!error.isOccurred()) {
                try {
                    GPCGeneralResponse response = GPCGeneralResponse.generator(originalResponse);
                    if (response.isSuccess()) {
                        // Data is re-parsed from its string form, so a success reply whose data is
                        // not a JSON object is treated as error 5001.
                        JSONObject data = new JSONObject(response.getData());
                        handleSuccess(data);
                    } else {
                        handleGeneralResponse(response);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                    handleErrorCode(5001);
                }
            } else {
                // If the transport error's code is not numeric, 0 is passed on instead.
                int cgiCode = 0;
                try {
                    cgiCode = error.getCodeInteger();
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
                handleErrorCode(cgiCode);
            }
        }

        public abstract void handleErrorCode(int cgiCode);

        public abstract void handleGeneralResponse(GPCGeneralResponse response);

        public abstract void handleSuccess(JSONObject data);
    }

}
