/*
 * Builds payment-server requests and turns their JSON replies into listener callbacks. It covers
 * anti-addiction checks, order creation for several payment channels, QR-code payment creation and
 * waiting for its confirmation, card (item) lists with a cached fallback, and user purchase-limit
 * queries. The constructor sets up two legacy service clients: order, QR and anti-addiction calls
 * go through serviceClient, while limit and card-list queries go through refactorServiceClient.
 * Each request handler checks the transport error before parsing the GPCGeneralResponse envelope,
 * and it reports parse failures through the listener instead of throwing. loadItemsAndUserLimit
 * starts the card-list and limit requests together, and ItemsLimitLoader joins their results into
 * one callback.
 */
package com.garbelix.sdk.payment;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCAntiAddictionResult;
import com.garbelix.sdk.payment.bean.GPCGameItem;
import com.garbelix.sdk.payment.bean.GPCPaymentLimitStateResult;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseLimitation;
import com.garbelix.sdk.payment.bean.GPCPurchaseRestriction;
import com.garbelix.sdk.payment.listener.GPCPaymentAntiAddictionResultListener;
import com.garbelix.sdk.payment.listener.GPCPaymentLimitStateListener;
import com.garbelix.sdk.payment.listener.PaymentAdvanceOrderDataListener;
import com.garbelix.sdk.payment.listener.PaymentItemsAndUserLimitListener;
import com.garbelix.sdk.payment.listener.PaymentItemsListener;
import com.garbelix.sdk.payment.listener.PaymentItemsOrdersSerialListener;
import com.garbelix.sdk.payment.listener.PaymentLimitStateWithPriorityListener;
import com.garbelix.sdk.payment.listener.PaymentOrdersNoListener;
import com.garbelix.sdk.payment.listener.PaymentQRPayListener;
import com.garbelix.sdk.payment.listener.PaymentQRWaitingForPayListener;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.payment.service.bean.GPCGameItemAndUserLimit;
import com.garbelix.sdk.payment.service.bean.GPCQRPayResponse;
import com.garbelix.sdk.payment.service.bean.GPCQRWaitingForPayResult;
import com.garbelix.sdk.payment.service.listener.ApprovalAppNotifyListener;
import com.garbelix.sdk.service.interceptors.GPCStringContentCacheInterceptor;
import com.garbelix.sdk.service.network.http.HTTPRetryStrategy;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PaymentService over the two service clients. The service itself keeps no state from
 * one call to the next: every method builds fresh parameter and header maps and hands the reply to
 * its own listener.
 */
public class PaymentServiceImpl implements PaymentService {

    /**
     * The handlers pass the string literals "100001" and "100002" to GPCException.exception rather
     * than these constants. Changing a value here therefore does not change the codes they report.
     */
    public static final int DEFAULT_ERROR_CODE = 100001;
    public static final int UNKNOWN_ERROR_CODE = 100002;
    /**
     * Both are in milliseconds (15000 each) and are used by the postRequest calls.
     * postQRWaitingRequest adds the caller's wait time on top of DEFAULT_READ_TIMEOUT.
     * requestCardList keeps its own 15000 ms literals instead of these constants.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;
    public static final int DEFAULT_READ_TIMEOUT = 15 * 1000;
    /**
     * TAG is a mutable static field. Log calls inside the anonymous listeners and inside the
     * static nested ItemsLimitLoader reach it through getTag().
     */
    public static String TAG = "PaymentServiceAGImpl";
    /**
     * serviceClient carries the anti-addiction, order-creation and QR endpoints.
     * refactorServiceClient carries get_user_limit and get_card_list, which take a retry strategy
     * and, for the card list, a cached response.
     */
    public ILegacyServiceClient serviceClient;
    public ILegacyServiceClient refactorServiceClient;

    /**
     * Each client gets its own GPCStringContentCacheInterceptor when the service is constructed.
     * The interceptor must be added before any request is issued.
     */
    public PaymentServiceImpl() {
        serviceClient = ModulesManager.serviceFactory().getService();
        serviceClient.addHTTPInterceptor(new GPCStringContentCacheInterceptor());
        refactorServiceClient = ModulesManager.serviceFactory().getServiceRefactor();
        refactorServiceClient.addHTTPInterceptor(new GPCStringContentCacheInterceptor());
    }

    /**
     * Static so that code in the static nested ItemsLimitLoader and in the anonymous listeners can
     * use the tag without an enclosing instance.
     */
    public static String getTag() {
        return TAG;
    }

    @Override
    public void antiAddiction(String ssoToken, int pcId, String payMethod, double singleQuota, double dailyQuota, double monthlyQuota, String currency, final GPCPaymentAntiAddictionResultListener listener) {
        LogUtils.d(TAG, "antiAddiction pcId:" + pcId + ", payMethod:" + payMethod + ", dailyQuota:" + dailyQuota + ", monthlyQuota:" + monthlyQuota + ", currency:" + currency);
        LogUtils.d(TAG, "ssoToken is null?" + TextUtils.isEmpty(ssoToken));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("sso_token", ssoToken);
        if (pcId >= 0) {
            parameters.put("pc_id", "" + pcId);
        }
        if (!TextUtils.isEmpty(payMethod)) {
            parameters.put("pay_method", payMethod);
        }
        if (singleQuota > 0) {
            parameters.put("single_quota", "" + singleQuota);
        }
        if (dailyQuota > 0) {
            parameters.put("daily_quota", "" + dailyQuota);
        }
        if (monthlyQuota > 0) {
            parameters.put("monthly_quota", "" + monthlyQuota);
        }
        if (!TextUtils.isEmpty(currency)) {
            parameters.put("currency", currency);
        }

        serviceClient.getRequest("/pay/hub/anti_addiction", parameters, new ResponseParser(), new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                // A null listener ends the callback here, so later branches can call the listener
                // without a null check.
                if (listener == null) {
                    LogUtils.w(getTag(), "listener is null.");
                    return;
                }

                // A transport failure is passed through unchanged. The response body is only
                // parsed when the request itself succeeded.
                if (error.isOccurred()) {
                    listener.onComplete(error, null);
                    return;
                }

                try {
                    GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                    if (generalResponse.isSuccess()) {
                        // A null from parseFromJson is treated as a data parse failure and
                        // reported with "5001", the same code used for a JSONException. Any other
                        // exception maps to "-1". On success the original, non-occurred error
                        // object is forwarded along with the result.
                        GPCAntiAddictionResult result = GPCAntiAddictionResult.parseFromJson(generalResponse.getData());
                        if (result == null) {
                            LogUtils.e(getTag(), "Parsing data error");
                            listener.onComplete(GPCException.exception("5001"), null);
                        } else {
                            listener.onComplete(error, result);
                        }
                    } else {
                        listener.onComplete(generalResponse.createException(), null);
                    }
                } catch (JSONException jsonException) {
                    LogUtils.e(getTag(), "Parsing basics data error");
                    listener.onComplete(GPCException.exception("5001"), null);
                } catch (Exception e) {
                    LogUtils.e(getTag(), "unknown error", e);
                    listener.onComplete(GPCException.exception("-1"), null);
                }
            }
        });
    }

    /**
     * A missing key or a JSON null under "sub_card_list" yields an empty list, never null.
     * Otherwise the value's JSON text is read back as a string and re-parsed as an array by
     * parseGameItems, which throws if it is not an array.
     */
    public List<GPCGameItem> parseSubCardList(JSONObject data, boolean isNetworkData) throws JSONException {
        if (data.isNull("sub_card_list")) {
            return new ArrayList<>();
        }

        String cardList = data.getString("sub_card_list");
        return parseGameItems(cardList, isNetworkData);
    }

    @Override
    public void getAlipayOrder(String userId, String res1, String method, String storeId, String count, String orderInfo, String metaData, final PaymentOrdersNoListener listener) {
        String gid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_id", userId);
        parameters.put("game_id", gid);
        parameters.put("item_id", res1);
        parameters.put("quantity", count);
        Map<String, String> headers = new HashMap<>();
        headers.put("payload", metaData);
        headers.put("orderInfo", orderInfo);

        serviceClient.postRequest("/pay/gateway/alipay/app/create", parameters, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                        LogUtils.d(getTag(), "responseString:" + response);
                        if (error.isOccurred()) {
                            listener.onPaymentOrdersNoLoadFinished(error, "", "", "");
                            return;
                        }

                        try {
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                String signData = data.getString("sign");
                                LogUtils.d(getTag(), "返回签名(JSONObject):" +signData);
                                //对json的key(sign)的value做URL编码
                                try {
                                    // UTF-8 is a charset every Java runtime must support, so the
                                    // catch branch is not expected to run. If it did, the raw sign
                                    // would be passed on unencoded.
                                    signData = URLEncoder.encode(signData, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    LogUtils.e("","",e);
                                }
                                String orderNo = data.getString("orderNo");
                                String notifyUrl = data.getString("notifyUrl");
                                // This local orderInfo shadows the method parameter and comes from
                                // the server reply. It is only logged; the listener receives
                                // orderNo, the encoded sign and notifyUrl.
                                String orderInfo = data.getString("orderInfo");
                                LogUtils.d(getTag(), "返回签名(encode):" +signData);
                                LogUtils.d(getTag(), "返回订单号:" +orderNo);
                                LogUtils.d(getTag(), "接口返回的orderInfo:"+orderInfo);
                                listener.onPaymentOrdersNoLoadFinished(GPCException.noneException(), orderNo, signData, notifyUrl);
                            } else {
                                listener.onPaymentOrdersNoLoadFinished(generalResponse.createException(), "", "", "");
                            }
                        } catch (JSONException e) {
                            LogUtils.e(getTag(), "", e);
                            // A missing "sign", "orderNo", "notifyUrl" or "orderInfo" key, or a
                            // data field that is not a JSON object, ends up here. Only
                            // JSONException is caught in this handler.
                            listener.onPaymentOrdersNoLoadFinished(GPCException.exception("100001"), "", "", "");
                        }
                    }
                });
    }

    @Override
    public void getAlipayQRPay(String userId, String pcId, String count, String metaData, PaymentQRPayListener listener) {
        postQRPayRequest("/pay/gateway/alipay/qrpay/create", userId, pcId, count, metaData, listener);
    }

    @Override
    public void getAlipayWaitingForQRPay(String sn, int timeout, PaymentQRWaitingForPayListener listener) {
        postQRWaitingRequest("/pay/gateway/alipay/qrpay/waiting_for_pay", sn, timeout, listener);
    }

    @Override
    public void getApprovalAppNotify(String jwsAppDataOriginal, String jwsSubDataOriginal, String jwsDeviceIdentifier, String customerId, String orderNumber, String userId,
                                     final ApprovalAppNotifyListener listener) {
        PaymentFactory.getPurchaseService().getApprovalAppNotify(jwsAppDataOriginal, jwsSubDataOriginal, jwsDeviceIdentifier, customerId, orderNumber, userId, new ApprovalAppNotifyListener() {
            @Override
            public void onComplete(GPCException error) {
                listener.onComplete(error);
            }
        });
    }

    @Override
    public void getRustoreOrder(String userId, String gameId, String count, String metaData, final PaymentItemsOrdersSerialListener listener) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_id", userId);
        parameters.put("game_id", gameId);
        parameters.put("product_id", count);
        parameters.put("payload", metaData);

        Map<String, String> headers = new HashMap<>();
        serviceClient.postRequest("/pay/gateway/rustore/app/create", parameters, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                        if (error.isOccurred()) {
                            listener.onPaymentItemsOrdersSerialFinished(error, null);
                            return;
                        }
                        try {
                            LogUtils.d(getTag(), "responseString:" + response);
                            // This reply is parsed with generatorV2 rather than generator. The
                            // order number is read from "order_id".
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generatorV2(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                String orderNo = data.getString("order_id");
                                listener.onPaymentItemsOrdersSerialFinished(error, orderNo);
                            } else {
                                listener.onPaymentItemsOrdersSerialFinished(generalResponse.createException(), null);
                            }
                        } catch (Exception e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onPaymentItemsOrdersSerialFinished(GPCException.exception("100001"), null);
                        }
                    }
                });
    }

    @Override
    public void getSamsungOrdersSerialNumber(String userId, String res1, String metaData, final PaymentItemsOrdersSerialListener listener) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", GPCConfigurationManager.sharedInstance().configuration().getGameId());
        parameters.put("user_id", userId);
        parameters.put("item_id", res1);

        Map<String, String> headers = new HashMap<>();
        headers.put("payload", metaData);
        serviceClient.postRequest("/pay/gateway/samsung/app/create", parameters, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                        if (error.isOccurred()) {
                            listener.onPaymentItemsOrdersSerialFinished(error, null);
                            return;
                        }
                        try {
                            LogUtils.d(getTag(), "responseString:" + response);
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                String orderNo = data.getString("sn");
                                // The success path forwards the original, non-occurred transport
                                // error rather than a fresh noneException.
                                listener.onPaymentItemsOrdersSerialFinished(error, orderNo);
                            } else {
                                listener.onPaymentItemsOrdersSerialFinished(generalResponse.createException(), null);
                            }
                        } catch (Exception e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onPaymentItemsOrdersSerialFinished(GPCException.exception("100001"), null);
                        }
                    }
                });
    }

    @Override
    public void getWeChatOrder(String userId, String res1, String res2, String method, String count, String metaData, final PaymentAdvanceOrderDataListener listener) {
        String gid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", gid);
        parameters.put("user_id", userId);
        parameters.put("item_id", res1);
        parameters.put("quantity", count);
        parameters.put("item_name", res2);
        Map<String, String> headers = new HashMap<>();
        headers.put("payload", metaData);

        serviceClient.postRequest("/pay/gateway/wechat/app/create", parameters, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {

                        if (error.isOccurred()) {
                            listener.onPaymentLoadDataFinished(error, false, null);
                            return;
                        }

                        try {
                            LogUtils.d(getTag(), "responseString:" + response);
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                listener.onPaymentLoadDataFinished(GPCException.noneException(), true, generalResponse.getData());
                            } else {
                                // On a server-side failure, the third argument carries the
                                // server's error message instead of data. The message is empty
                                // when the envelope has no error object, and the flag is false.
                                String message = "";
                                if (generalResponse.getError() != null) {
                                    message = generalResponse.getError().getMessage();
                                }
                                listener.onPaymentLoadDataFinished(generalResponse.createException(), false, message);
                            }
                        } catch (Exception e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onPaymentLoadDataFinished(GPCException.exception("100001"), false, null);
                        }
                    }
                });

    }

    @Override
    public void getWeChatQRPay(String userId, String pcId, String count, String metaData, PaymentQRPayListener listener) {
        postQRPayRequest("/pay/gateway/wechat/qrpay/create", userId, pcId, count, metaData, listener);
    }

    @Override
    public void getWeChatWaitingForQRPay(String sn, int timeout, PaymentQRWaitingForPayListener listener) {
        postQRWaitingRequest("/pay/gateway/wechat/qrpay/waiting_for_pay", sn, timeout, listener);
    }

    @Override
    public void loadItemsAndUserLimit(String userId, String payMethod, String labels, boolean useForegroundChannel, PaymentItemsAndUserLimitListener listener) {
        ItemsLimitLoader itemsLimitLoader = new ItemsLimitLoader(listener);
        String gid = GPCConfigurationManager.sharedInstance().configuration().getGameId();

        itemsLimitLoader.loadItems(this, userId, payMethod, labels, useForegroundChannel);
        itemsLimitLoader.loadLimit(this, userId, gid, payMethod, useForegroundChannel);
    }

    /**
     * Joins the card-list request and the limit request. Each callback writes its outcome into its
     * own LoadResult and then calls dispatchIfReady. dispatchIfReady does nothing until both
     * finished flags are set.
     */
    public static class ItemsLimitLoader {

        /**
         * For itemsResult, items holds the main card list and the limits slot is reused for the
         * sub-card list. For limitResult, items holds the limit states and the third type is Void,
         * so its limits slot stays unused.
         */
        public ItemsLimitLoader.LoadResult<GPCException, List<GPCGameItem>, List<GPCGameItem>> itemsResult = new LoadResult<>();
        public LoadResult<GPCException, List<GPCPaymentLimitStateResult>, Void> limitResult = new LoadResult<>();
        public PaymentItemsAndUserLimitListener listener;

        public ItemsLimitLoader(PaymentItemsAndUserLimitListener listener) {
            this.listener = listener;
        }

        /**
         * Both callbacks fill the same fields. Only fromCache records whether the lists came from
         * a fresh response or from the cached fallback, and dispatchIfReady later routes to a
         * different listener method on that flag.
         */
        public void loadItems(PaymentServiceImpl paymentService, String userId, String payMethod, String labels, boolean useForegroundChannel) {
            paymentService.requestCardList(userId, payMethod, labels, useForegroundChannel, new PaymentItemsListener() {
                @Override
                public void onComplete(GPCException error, List<GPCGameItem> itemsList, List<GPCGameItem> subItemsList) {
                    LogUtils.d(getTag(), "loadItems finish.");
                    itemsResult.setFinished(true);
                    itemsResult.setFromCache(false);
                    itemsResult.setError(error);
                    itemsResult.setItems(itemsList);
                    itemsResult.setLimits(subItemsList);
                    dispatchIfReady();
                }

                @Override
                public void onCompleteCacheData(GPCException error, List<GPCGameItem> itemsList, List<GPCGameItem> subItemsList) {
                    LogUtils.d(getTag(), "loadItems finish with cache.");
                    itemsResult.setFinished(true);
                    itemsResult.setFromCache(true);
                    itemsResult.setError(error);
                    itemsResult.setItems(itemsList);
                    itemsResult.setLimits(subItemsList);
                    dispatchIfReady();
                }
            });
        }

        /**
         * Passes -1 for pcId, anti-addiction flag and pcq, so requestUserLimit omits pc_id,
         * anti_addiction_enabled and anti_addiction_pcq. The time range is null, so
         * anti_addiction_time_range is left out too.
         */
        public void loadLimit(PaymentServiceImpl paymentService, String userId, String gid, String payMethod, boolean useForegroundChannel) {
            paymentService.requestUserLimitWithoutRange(userId, gid, -1, -1, -1, payMethod, useForegroundChannel, new GPCPaymentLimitStateListener() {
                @Override
                public void onPaymentLimitStateFinished(GPCException error, List<GPCPaymentLimitStateResult> resultList) {
                    LogUtils.d(getTag(), "requestLimitState finish.");
                    limitResult.setFinished(true);
                    limitResult.setFromCache(false);
                    limitResult.setError(error);
                    limitResult.setItems(resultList);
                    dispatchIfReady();
                }
            });
        }

        /**
         * Folds every result whose isLimit() is true into one bitmask with bitwise OR, starting
         * from the value of the None limitation. A failed or null limit reply is not reported; it
         * just leaves the mask at that starting value. The limit outcome never blocks delivery of
         * the items.
         */
        public synchronized void dispatchIfReady() {
            if (itemsResult.isFinished() && limitResult.isFinished()) {

                GPCPaymentPurchaseLimitation purchaseLimitation = GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone;
                int limits = purchaseLimitation.getValue();
                if (limitResult.getItems() != null && !limitResult.getError().isOccurred()) {
                    List<GPCPaymentLimitStateResult> limitStateResults = limitResult.getItems();
                    for (GPCPaymentLimitStateResult result : limitStateResults) {
                        if (result.isLimit()) {
                            LogUtils.i(getTag(), "limit:" + result.getLimitation().getValue() + ", message:" + result.getMessage());
                            limits |= result.getLimitation().getValue();
                        }
                    }
                }

                GPCGameItemAndUserLimit itemAndUserLimit = new GPCGameItemAndUserLimit(itemsResult.getLimits(), itemsResult.getItems(), limits);
                // Cached items always reach the with-cache callback together with the combined
                // object, even though their error is the failure that triggered the fallback. For
                // fresh items, an occurred error delivers null instead of the combined object.
                if (itemsResult.isFromCache()) {
                    listener.onPaymentItemsLoadFinishedWithCache(itemsResult.getError(), itemAndUserLimit);
                } else {
                    GPCException error = itemsResult.getError();
                    if (error.isOccurred()) {
                        listener.onPaymentItemsLoadFinished(itemsResult.getError(), null);
                    } else {
                        listener.onPaymentItemsLoadFinished(itemsResult.getError(), itemAndUserLimit);
                    }

                }
            }
        }

        /**
         * Plain mutable holder for one asynchronous outcome, with no synchronization of its own.
         * Both flags start false, and finished is what dispatchIfReady waits on.
         */
        public static class LoadResult<T, M, N> {
            public T error;
            public M items;
            public N limits;
            public boolean finished = false;
            public boolean fromCache = false;

            public boolean isFromCache() {
                return fromCache;
            }

            public boolean isFinished() {
                return finished;
            }

            public void setFromCache(boolean fromCache) {
                this.fromCache = fromCache;
            }

            public void setFinished(boolean finished) {
                this.finished = finished;
            }

            public N getLimits() {
                return limits;
            }

            public T getError() {
                return error;
            }

            public M getItems() {
                return items;
            }

            public void setLimits(N limits) {
                this.limits = limits;
            }

            public void setError(T error) {
                this.error = error;
            }

            public void setItems(M items) {
                this.items = items;
            }
        }
    }

    /**
     * Checks the monthly purchase limit and reports the first limiting result, or none.
     */
    @Override
    public void requestLimitState(String userId, String gid, int pcId, GPCPurchaseRestriction monthlyQuota, String payMethod, final PaymentLimitStateWithPriorityListener listener) {
        // Queries with anti-addiction enabled (1), the "month" time range and the monthly amount
        // as pcq, always on the foreground retry strategy. The caller must pass a non-null
        // monthlyQuota.
        requestUserLimit(userId, gid, pcId, 1, "month", monthlyQuota.getMonthly(), payMethod, true, new GPCPaymentLimitStateListener() {
            @Override
            public void onPaymentLimitStateFinished(GPCException error, List<GPCPaymentLimitStateResult> resultList) {
                if (error.isOccurred()) {
                    listener.onPaymentLimitStateFinished(error, null);
                    return;
                }

                // A null list with no error is reported as "100002". An empty list, or a list in
                // which no entry is limiting, produces a synthesized result with the None
                // limitation, limit false and an empty message. Otherwise the first limiting entry
                // in server order wins: for [type 10 not limiting, type 20 limiting], the
                // device-limit entry is reported.
                if (resultList == null) {
                    LogUtils.e(getTag(), "Unknown error!");
                    listener.onPaymentLimitStateFinished(GPCException.exception("100002"), null);
                    return;
                }

                if (resultList.size() == 0) {
                    GPCPaymentLimitStateResult result = new GPCPaymentLimitStateResult();
                    result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone);
                    result.setLimit(false);
                    result.setMessage("");
                    listener.onPaymentLimitStateFinished(error, result);
                    return;
                }

                int count = resultList.size();
                for (int i = 0; i < count; i++) {
                    GPCPaymentLimitStateResult result = resultList.get(i);
                    if (result.isLimit()) {
                        listener.onPaymentLimitStateFinished(GPCException.noneException(), result);
                        return;
                    }
                }

                GPCPaymentLimitStateResult result = new GPCPaymentLimitStateResult();
                result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone);
                result.setLimit(false);
                result.setMessage("");
                listener.onPaymentLimitStateFinished(GPCException.noneException(), result);
            }
        });
    }

    /**
     * user_id, g_id and pay_method are always sent. Each of the other four is added only when it
     * carries a value: pcId, the anti-addiction flag and pcq when 0 or more, and the time range
     * when non-empty. Unlike the quotas in antiAddiction, a pcq of 0 is sent here.
     */
    public void requestUserLimit(String userId, String gid, int pcId, int antiAddictionEnabled, String antiAddictionTimeRange, double antiAddictionPcq, String payMethod,
                                 boolean useForegroundChannel, final GPCPaymentLimitStateListener listener) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_id", userId);
        parameters.put("g_id", gid);
        parameters.put("pay_method", payMethod);

        if (pcId >= 0) {
            parameters.put("pc_id", "" + pcId);
        }

        if (antiAddictionEnabled >= 0) {
            parameters.put("anti_addiction_enabled", "" + antiAddictionEnabled);
        }

        if (!TextUtils.isEmpty(antiAddictionTimeRange)) {
            parameters.put("anti_addiction_time_range", antiAddictionTimeRange);
        }

        if (antiAddictionPcq >= 0) {
            parameters.put("anti_addiction_pcq", "" + antiAddictionPcq);
        }

        // Foreground callers get one immediate retry, while background callers get none. The
        // request uses fixed 5000 ms connect and read timeouts.
        HTTPRetryStrategy retryStrategy = useForegroundChannel ? HTTPRetryStrategy.IMMEDIATELY_ONCE : HTTPRetryStrategy.CLOSE;

        refactorServiceClient.getRequest("/pay/hub/get_user_limit", parameters, 5000, 5000, retryStrategy, new ResponseParser(), new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                if (listener == null) {
                    return;
                }

                if (error.isOccurred()) {
                    listener.onPaymentLimitStateFinished(error, null);
                    return;
                }

                LogUtils.d(getTag(), "responseString:" + response);
                try {
                    GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                    if (generalResponse.isSuccess()) {
                        List<GPCPaymentLimitStateResult> limitStateResults = new ArrayList<>();
                        // The data must be a JSON array whose entries each hold "type", "limit"
                        // and "message". A missing key in any entry throws, the whole list is
                        // discarded, and "100001" is reported.
                        JSONArray jsonArray = new JSONArray(generalResponse.getData());
                        int arr_length = jsonArray.length();
                        for (int i = 0; i < arr_length; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            GPCPaymentLimitStateResult result = new GPCPaymentLimitStateResult();
                            // Server type codes are mapped onto limitations: 10 user, 11 run out
                            // of quota, 20 device. Any other code becomes None, but that entry's
                            // limit flag is still copied as sent.
                            int type = jsonObject.getInt("type");
                            switch (type) {
                                case 10:
                                    result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationUser);
                                    break;
                                case 11:
                                    result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationRunOutOfQuota);
                                    break;
                                case 20:
                                    result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationDevice);
                                    break;
                                default:
                                    result.setLimitation(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone);
                                    break;
                            }
                            result.setLimit(jsonObject.getBoolean("limit"));
                            result.setMessage(jsonObject.getString("message"));
                            limitStateResults.add(result);
                        }
                        listener.onPaymentLimitStateFinished(GPCException.noneException(), limitStateResults);
                    } else {
                        listener.onPaymentLimitStateFinished(generalResponse.createException(), null);
                    }
                } catch (Exception e) {
                    LogUtils.e("", "", e);
                    listener.onPaymentLimitStateFinished(GPCException.exception("100001"), null);
                }
            }
        });
    }

    @Override
    public void requestLimitState(String userId, String gid, int pcId, int antiAddictionEnabled, float antiAddictionPcq, String payMethod, GPCPaymentLimitStateListener listener) {
        requestUserLimitWithoutRange(userId, gid, pcId, antiAddictionEnabled, antiAddictionPcq, payMethod, true, listener);
    }

    public void requestUserLimitWithoutRange(String userId, String gid, int pcId, int antiAddictionEnabled, float antiAddictionPcq, String payMethod,
                                             boolean useForegroundChannel, final GPCPaymentLimitStateListener listener) {
        requestUserLimit(userId, gid, pcId, antiAddictionEnabled, null, antiAddictionPcq, payMethod, useForegroundChannel, listener);
    }

    /**
     * Request list of payment items. For app's that is inComplianceReview(), override the payMethod param by hard code.
     *
     * @param userId             Current user id.
     * @param payMethod          Payment method of items.
     */
    public void requestCardList(String userId, String payMethod, String labels, boolean useForegroundChannel, final PaymentItemsListener listener) {
        // The compliance-review override replaces payMethod before it is used for both the request
        // parameter and the timeout choice. During review, the shorter timeouts below therefore
        // never apply.
        String gid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        boolean inComplianceReview = GPCConfigurationManager.sharedInstance().configuration().inComplianceReview();

        if (inComplianceReview) {
            LogUtils.w(TAG, "合规性审查中，使用送审渠道");
            payMethod = "approval";
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("game_id", gid);
        parameters.put("pay_method", payMethod);
        parameters.put("user_id", userId);
        if (!TextUtils.isEmpty(labels)) {
            parameters.put("labels", labels);
        }

        int connectTimeout = 15 * 1000, readTimeout = 15 * 1000;
        // Only these three pay methods use a 4000 ms connect and 6000 ms read timeout. Every other
        // value, including "approval", keeps 15000 ms for both.
        if ("android".equals(payMethod) || "amazonmobile".equals(payMethod) || "samsung".equals(payMethod)) {
            connectTimeout = 4000;
            readTimeout = 6000;
        }

        HTTPRetryStrategy retryStrategy = useForegroundChannel ? HTTPRetryStrategy.IMMEDIATELY_ONCE : HTTPRetryStrategy.CLOSE;
        // The cache-aware request delivers the fresh response and the cached response string
        // together. A transport error, a failed envelope or a JSON error all fall back to the
        // cache through onCacheData.
        refactorServiceClient.getRequestWithCache("/pay/hub/get_card_list", parameters, connectTimeout, readTimeout, retryStrategy,
                new ResponseParser(), new ILegacyServiceClient.GeneralCacheRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response, String responseCache) {
                        if (listener == null) {
                            return;
                        }

                        if (error.isOccurred()) {
                            onCacheData(error, responseCache);
                            return;
                        }

                        LogUtils.d(getTag(), "responseString:" + response);
                        try {
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                List<GPCGameItem> itemsList = parseCardList(data, true);
                                List<GPCGameItem> subItemsList = parseSubCardList(data, true);
                                // Success passes the non-occurred transport error. Both lists are
                                // non-null here, though either may be empty when its key is
                                // absent.
                                listener.onComplete(error, itemsList, subItemsList);
                            } else {
                                onCacheData(generalResponse.createException(), responseCache);
                            }
                        } catch (JSONException e) {
                            LogUtils.e(getTag(), "", e);
                            onCacheData(GPCExceptionUtils.instantiatedException("120103", "20"), responseCache);
                        }
                    }

                    // Falls back to the cached response when the request failed.
                    public void onCacheData(GPCException error, String cache) {
                        // The listener gets exactly one callback, and it always carries the
                        // original failure, never an error about the cache. A usable cache goes to
                        // onCompleteCacheData with items parsed as non-network data. An empty
                        // cache, a failed cached envelope or unparsable cached JSON gives
                        // onComplete with null lists.
                        LogUtils.d(getTag(), "onCacheData:" + (cache == null ? 0 : cache.length()));
                        if (TextUtils.isEmpty(cache)) {
                            listener.onComplete(error, null, null);
                            return;
                        }

                        try {
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(cache);

                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                List<GPCGameItem> itemsList = parseCardList(data, false);
                                List<GPCGameItem> subItemsList = parseSubCardList(data, false);
                                listener.onCompleteCacheData(error, itemsList, subItemsList);
                            } else {
                                listener.onComplete(error, null, null);
                            }
                        } catch (JSONException e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onComplete(error, null, null);
                        }
                    }
                });
    }

    /**
     * Same rules as parseSubCardList, applied to "card_list": a missing key or JSON null yields an
     * empty list, and a non-array value throws.
     */
    public List<GPCGameItem> parseCardList(JSONObject data, boolean isNetworkData) throws JSONException {
        if (data.isNull("card_list")) {
            return new ArrayList<>();
        }

        String cardList = data.getString("card_list");
        return parseGameItems(cardList, isNetworkData);
    }

    /**
     * Keeps server order and returns an empty list for "[]". A single element that is not a JSON
     * object makes the whole call throw. isNetworkData is passed through to createFromJsonV2 to
     * mark fresh versus cached data.
     */
    public List<GPCGameItem> parseGameItems(String gameItemsString, boolean isNetworkData) throws JSONException {
        JSONArray jsonArray = new JSONArray(gameItemsString);
        List<GPCGameItem> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            GPCGameItem item = GPCGameItem.createFromJsonV2(jsonObject, isNetworkData);
            items.add(item);
        }
        return items;
    }

    /**
     * Request QR pay data.
     *
     * @param apiPath    API path of the QR pay channel.
     * @param userId     Current user id.
     * @param pcId       Payment-Card id.
     * @param count      The quantity of item.
     * @param metaData   Payload sent with the request.
     * @param listener   Listener for query result.
     */
    public void postQRPayRequest(String apiPath, String userId, String pcId, String count, String metaData, final PaymentQRPayListener listener) {
        // Game id comes from configuration and payload travels as a header. These are the same
        // request fields used by the channel-specific order calls.
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_id", userId);
        parameters.put("game_id", gameId);
        parameters.put("pc_id", pcId);
        parameters.put("quantity", count);
        Map<String, String> headers = new HashMap<>();
        headers.put("payload", metaData);

        serviceClient.postRequest(apiPath, parameters, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                        LogUtils.d(getTag(), "responseString:" + response);
                        if (error.isOccurred()) {
                            listener.onFailed(error);
                            return;
                        }

                        try {
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());

                                GPCQRPayResponse result = new GPCQRPayResponse();
                                // code_url and sn are each optional. A successful envelope always
                                // produces onSuccess, even when neither field is present and both
                                // setters are skipped.
                                if (!data.isNull("code_url")) {
                                    result.setCodeURL(data.getString("code_url"));
                                }
                                if (!data.isNull("sn")) {
                                    result.setSn(data.getString("sn"));
                                }

                                listener.onSuccess(result);
                            } else {
                                listener.onFailed(generalResponse.createException());
                            }
                        } catch (JSONException e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onFailed(GPCException.exception("100001"));
                        }
                    }
                });
    }

    /**
     * Waiting for QR pay confirmed.
     *
     * @param apiPath    API path of the QR pay channel.
     * @param sn         The sn of this payment.
     * @param timeout    Timeout for waiting for pay. Millisecond.
     * @param listener   Listener of waiting for pay.
     */
    public void postQRWaitingRequest(String apiPath, String sn, int timeout, final PaymentQRWaitingForPayListener listener) {
        LogUtils.d(TAG, "waitingForQRPay:" + timeout);
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        // Integer division truncates the wait time: 30000 ms sends "30" and gets a read timeout of
        // 45000 ms, while 1500 ms sends "1" and anything under 1000 ms sends "0".
        params.put("timeout", "" + (timeout / 1000));// Convert to seconds.
        Map<String, String> headers = new HashMap<>();
        // The read timeout is the wait time plus the default read timeout, so the socket outlasts
        // the time the server is allowed to hold the request.
        serviceClient.postRequest(apiPath, params, headers, DEFAULT_CONNECT_TIMEOUT, timeout + DEFAULT_READ_TIMEOUT, new GPCDefaultRequestHeaders(),
                new ILegacyServiceClient.GeneralRequestListener() {
                    @Override
                    public void onGeneralRequestFinished(GPCException error, Integer httpStatusCode, String response) {
                        LogUtils.d(getTag(), "responseString:" + response);
                        if (error.isOccurred()) {
                            listener.onFailed(error);
                            return;
                        }

                        try {
                            GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response);
                            if (generalResponse.isSuccess()) {
                                JSONObject data = new JSONObject(generalResponse.getData());
                                GPCQRWaitingForPayResult result = new GPCQRWaitingForPayResult();
                                // Only the exact, case-sensitive string "paid" sets paid to true;
                                // every other state sets false. With no "state" field the setter
                                // is never called, so the result keeps its default.
                                if (!data.isNull("state")) {
                                    String state = data.getString("state");
                                    if ("paid".equals(state)) {
                                        result.setPaid(true);
                                    } else {
                                        result.setPaid(false);
                                    }
                                }

                                listener.onSuccess(result);
                            } else {
                                listener.onFailed(generalResponse.createException());
                            }
                        } catch (JSONException e) {
                            LogUtils.e(getTag(), "", e);
                            listener.onFailed(GPCException.exception("100001"));
                        }
                    }
                });
    }
}
