/*
 * Sends store purchases and approval data to the payment gateway as POST requests and reports each
 * outcome to the caller's listener. Every public method puts ids in the request parameters and
 * signed data or payload in the body, then passes the builder to call, which adds the gateway
 * headers from the shared delegate, sets POST and the finish listener, and hands the built request
 * to the service call from ModulesManager. Each request gets three handlers: data on success, a
 * general response, or a numeric error code. refused and failed map the last two to GPCException
 * codes, except for Amazon, whose listener gets flags and the receipt.
 */
package com.garbelix.sdk.payment;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentGatewayResult;
import com.garbelix.sdk.payment.service.PurchaseService;
import com.garbelix.sdk.payment.service.listener.ApprovalAppNotifyListener;
import com.garbelix.sdk.payment.service.listener.PurchaseSubmittalListener;
import com.garbelix.sdk.payment.service.listener.SubmittalAmazonOfPurchaseFinishedListener;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The payment gateway's delivery of store purchases, over the API gateway.
 */
public class PurchaseServiceImpl implements PurchaseService {
    public static final String TAG = "PurchaseServiceImpl";

    /**
     * One delegate per instance; call fetches its headers anew for each request, not once at
     * construction.
     */
    private final GatewayRequestHeadersDelegate headersDelegate = new GatewayRequestHeadersDelegate();

    /**
     * The purchase's signed data and the payload go in the body, the ids in the parameters; the gateway answers
     * the user it delivered to ("u_id"). Google Play, Samsung and RuStore purchases have a gateway path here.
     */
    @Override
    public void submit(GPCSDKConstant.PaymentType paymentType, String userId, String gameId, GPCPaymentClientPurchase purchase,
                       String payload, final PurchaseSubmittalListener listener) {
        // Any type other than the three with a path ends here, null included, since every == check
        // fails for it: the listener hears "120404" at once, with no result and no request sent.
        String path = notifyPath(paymentType);
        if (path == null) {
            LogUtils.e(TAG, "no gateway path for " + paymentType);
            listener.onPurchaseSubmittalFinished(GPCExceptionUtils.instantiatedException("120404", "10"), null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("game_id", gameId);
        // Samsung and RuStore purchases are built with an empty signature, so only Google Play
        // purchases send a real one here.
        params.put("signature", purchase.getSignature());
        // For Samsung the order id is the pass-through parameter, the gateway's own order number.
        params.put("transaction_id", purchase.getOrderId());
        Map<String, String> body = new HashMap<>();
        // The store's raw JSON, or for RuStore the JSON the purchase object assembles from its own
        // fields.
        body.put("signed_data", purchase.getOriginalJson());
        body.put("payload", payload);

        call(new GPCServiceRequestAGBuilder(path).parameters(params).body(body),
                new SubscriptionGatewayServiceImpl.RequestFinishListenerWrapper() {
                    @Override
                    public void handleSuccess(JSONObject data) {
                        // optString yields an empty string when "u_id" is missing, so a success
                        // without it still reports a result, with an empty user.
                        String deliveredTo = data.optString("u_id");
                        listener.onPurchaseSubmittalFinished(GPCException.noneException(), new GPCPaymentGatewayResult(deliveredTo));
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        listener.onPurchaseSubmittalFinished(refused(response), null);
                    }

                    @Override
                    public void handleErrorCode(int cgiCode) {
                        listener.onPurchaseSubmittalFinished(failed(cgiCode), null);
                    }
                });
    }

    /**
     * The receipt, the Amazon user and the ids in the parameters, the payload in the body. Submitted: the gateway
     * answered (a refusal too); fulfilled: it delivered the item.
     */
    @Override
    public void submitAmazon(String receiptId, String amazonUserId, String gameId, String gameCode, String sku, String payload,
                             final SubmittalAmazonOfPurchaseFinishedListener listener) {
        // Kept for the handlers below, which log it and pass it back with every outcome.
        final String receipt = receiptId;
        Map<String, String> params = new HashMap<>();
        params.put("receipt_id", receiptId);
        params.put("amazon_user_id", amazonUserId);
        params.put("game_id", gameId);
        // The game code goes under "user_id" here, unlike submit, which sends the player's user id
        // under that name.
        params.put("user_id", gameCode);
        params.put("product_id", sku);
        Map<String, String> body = new HashMap<>();
        body.put("payload", payload);

        call(new GPCServiceRequestAGBuilder("/pay/gateway/amazon/app/notify").parameters(params).body(body),
                new SubscriptionGatewayServiceImpl.RequestFinishListenerWrapper() {
                    @Override
                    public void handleSuccess(JSONObject data) {
                        // optBoolean gives false for a missing "fulfilled", so such a success
                        // counts as submitted but not fulfilled.
                        listener.onPurchaseSubmittalFinished(true, data.optBoolean("fulfilled"), receipt);
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        LogUtils.e(TAG, "receipt " + receipt + " refused:" + response.getError().getCode());
                        listener.onPurchaseSubmittalFinished(true, false, receipt);
                    }

                    @Override
                    public void handleErrorCode(int cgiCode) {
                        LogUtils.e(TAG, "receipt " + receipt + " not submitted:" + cgiCode);
                        // The only outcome reported as not submitted: the request got no usable
                        // answer.
                        listener.onPurchaseSubmittalFinished(false, false, receipt);
                    }
                });
    }

    /**
     * Sends the three JWS strings in the body and the customer, order and user ids in the
     * parameters; success reports noneException, and a refusal or failure gets the same codes as
     * submit.
     */
    @Override
    public void getApprovalAppNotify(String jwsAppDataOriginal, String jwsSubDataOriginal, String jwsDeviceIdentifier, String customerId,
                                     String orderNumber, String userId, final ApprovalAppNotifyListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        // The game id comes from the shared configuration at call time, not from the caller.
        params.put("game_id", GPCConfigurationManager.sharedInstance().configuration().getGameId());
        params.put("customer_id", customerId);
        params.put("order_number", orderNumber);
        Map<String, String> body = new HashMap<>();
        body.put("jws_app_data", jwsAppDataOriginal);
        body.put("jws_sub_data", jwsSubDataOriginal);
        body.put("jws_device_identifier", jwsDeviceIdentifier);

        call(new GPCServiceRequestAGBuilder("/pay/gateway/approval/app/notify").parameters(params).body(body),
                new SubscriptionGatewayServiceImpl.RequestFinishListenerWrapper() {
                    @Override
                    public void handleSuccess(JSONObject data) {
                        listener.onComplete(GPCException.noneException());
                    }

                    @Override
                    public void handleGeneralResponse(GPCGeneralResponse response) {
                        listener.onComplete(refused(response));
                    }

                    @Override
                    public void handleErrorCode(int cgiCode) {
                        listener.onComplete(failed(cgiCode));
                    }
                });
    }

    /**
     * The gateway's path that takes the purchases of the store; null for a store whose purchases it does not take.
     */
    private static String notifyPath(GPCSDKConstant.PaymentType paymentType) {
        if (paymentType == GPCSDKConstant.PaymentType.GOOGLE_PLAY) {
            return "/pay/gateway/android/app/notify";
        } else if (paymentType == GPCSDKConstant.PaymentType.SAMSUNG) {
            return "/pay/gateway/samsung/app/notify";
        } else if (paymentType == GPCSDKConstant.PaymentType.RUSTORE) {
            return "/pay/gateway/rustore/app/notify";
        }
        return null;
    }

    private void call(GPCServiceRequest.Builder builder, GPCServiceRequest.GPCServiceRequestFinishListener listener) {
        // Headers, POST and the finish listener are set on the builder before build(), so every
        // gateway request of this class carries all three.
        builder.heads(headersDelegate.getHeaders())
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(listener);
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    /**
     * The gateway refused the request: its error code under "120401".
     */
    private static GPCException refused(GPCGeneralResponse response) {
        // The gateway's own error code travels as the third argument, so refusals stay
        // distinguishable under the one "120401".
        return GPCExceptionUtils.instantiatedException("120401", "10", response.getError().getCode());
    }

    /**
     * No usable answer: "120403" when the answer could not be read (5000, 5001), "120402" when none came.
     */
    private static GPCException failed(int cgiCode) {
        // E.g. cgiCode 5001 gives "120403" with "20"; 404, or any code other than 5000 and 5001,
        // gives "120402" with "32", each keeping cgiCode.
        if (cgiCode == 5000 || cgiCode == 5001) {
            return GPCExceptionUtils.instantiatedException("120403", "20", cgiCode);
        }
        return GPCExceptionUtils.instantiatedException("120402", "32", cgiCode);
    }
}
