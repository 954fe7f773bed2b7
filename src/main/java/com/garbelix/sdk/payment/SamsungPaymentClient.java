/*
 * Adapts the Samsung in-app purchase helper to the SDK's IGPCPaymentClient interface, turning each
 * Samsung callback and ErrorVo code into a GPCException result plus GPC purchase or SKU beans. One
 * IapHelper, obtained through initIapHelper, is shared by owned-item queries, product-detail
 * lookups, payment and consumption. A purchase first asks PaymentService for a server order
 * number, then starts Samsung payment with it, and accepts the result only if the same number
 * comes back. The initState and purchaseState fields block re-entrant init and overlapping
 * purchases, and notifyPurchased always returns purchaseState to idle.
 */
package com.garbelix.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentClientSkuDetails;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseParams;
import com.garbelix.sdk.payment.flow.client.IGPCPaymentClient;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientAcknowledgePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientConsumePurchaseListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientInitializeListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientPurchasedListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQueryPurchasesListener;
import com.garbelix.sdk.payment.flow.client.listener.PaymentClientQuerySkuDetailsResponseListener;
import com.garbelix.sdk.payment.flow.client.samsung.SamsungPaymentConfig;
import com.garbelix.sdk.payment.listener.PaymentItemsOrdersSerialListener;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.util.LogUtils;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one Activity, which is the context given to IapHelper.getInstance, and keeps the latest
 * init and purchase listeners so the asynchronous Samsung callbacks can report back to them.
 */
public class SamsungPaymentClient implements IGPCPaymentClient {
    public static final String logTag = "SamsungPaymentClient";
    /** 結帳模式 IAP **/
    public static HelperDefine.OperationMode operationMode = SamsungPaymentConfig.IAP_MODE;
    // 1: not initialized, 2: initializing, 3: initialized
    public int initState = 1;
    // 5: idle, 4: purchasing
    public int purchaseState = 5;
    /**
     * Created by initIapHelper. init, queryPurchases, querySkuDetails and consume create it when
     * it is null, but purchaseFlow uses it as it stands, so init should run before a purchase.
     */
    public IapHelper iapHelper = null;
    public Activity activity;
    /**
     * Stored by init and read only by notifyInitialized.
     */
    public PaymentClientInitializeListener initializeListener;
    /**
     * Replaced by each accepted purchaseFlow call and read by notifyPurchased when the Samsung
     * payment result arrives.
     */
    public PaymentClientPurchasedListener purchasedListener;
    /**
     * Fetched once from PaymentFactory at construction; requestOrderSign uses it to get the server
     * order number for each purchase.
     */
    public PaymentService paymentService;

    public SamsungPaymentClient(Activity activity) {
        LogUtils.i(logTag, "SAMSUNG Payment");
        this.activity = activity;

        paymentService = PaymentFactory.getPaymentService();
    }

    /**
     * Destroy iapHelper
     */
    @Override
    public void destroy() {
        // Disposes only if a helper was ever created; a client that never initialized has nothing
        // to release.
        if (iapHelper != null) {
            iapHelper.dispose();
        }
    }

    /**
     * 三星平台不支持查询功能，始终返回false
     *
     * @param featureType 要询问的特性
     * @param isSub 商品是否为订阅商品
     * @return false
     */
    @Override
    public boolean isAvailable(String featureType, boolean isSub) {
        // Returns false for every feature and subscription flag, so callers must treat every
        // feature query as unsupported.
        return false;
    }

    /**
     * For 3rd party to check whether the activity result is for payment client.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so the host passes every activity result to other handlers; Samsung
        // payment results arrive through OnPaymentListener instead.
        return false;
    }

    /**
     * 三星平台不需要处理新Intent
     * @param intent data
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * start init IapHelper
     */
    @Override
    public void init(GPCPaymentInitParams initParams, PaymentClientInitializeListener listener) {
        // A second call while initializing or initialized only logs a warning and returns; the new
        // listener is never stored or called.
        if (initState == 3 ||
                initState == 2) {
            LogUtils.w(logTag, "Developer Error!");
            return;
        }
        // Initialization runs synchronously: the state moves from 2 to 3 within this call, and the
        // listener hears of success right after, with no failure path.
        initState = 2;
        this.initializeListener = listener;

        initIapHelper();
        initState = 3;
        notifyInitialized(GPCException.noneException());
    }

    /**
     * queryPurchases
     * Use @OnGetOwnedListListener To  Get Owned Items
     */
    @Override
    public void queryPurchases(PaymentClientQueryPurchasesListener listener) {
        LogUtils.d(logTag, "Samsung pay queryPurchases");
        if(iapHelper == null){
            initIapHelper();
        }

        LogUtils.d(logTag, "Samsung pay queryPurchases iapHelper != null");
        // Requests only the "item" product type, then keeps consumables alone, so non-consumable
        // entitlements never reach the listener. An empty result, or one that is fully filtered
        // out, is reported as success with a null list rather than an empty one.
        iapHelper.getOwnedList("item", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo errorVO, ArrayList<OwnedProductVo> ownedList) {
                LogUtils.d(logTag, "Samsung iapHelper.getOwnedList errorVO.getErrorCode():" + errorVO.getErrorCode());
                if (errorVO.getErrorCode() == 0 ) {
                    if(ownedList != null && ownedList.size() > 0){
                        LogUtils.d(logTag, "Samsung iapHelper.getOwnedList size:" + (ownedList.size()));
                        List<OwnedProductVo> consumableOwnedProductList = new ArrayList<>();
                        for (OwnedProductVo product : ownedList) {
                            LogUtils.d(logTag, "Samsung iapHelper.getOwnedList product:" + product.getJsonString());
                            if(product.getIsConsumable()) {
                                LogUtils.d(logTag, "Samsung iapHelper.getOwnedList Consumable product:" + product.getJsonString());
                                consumableOwnedProductList.add(product);
                            }
                        }
                        if (consumableOwnedProductList.size() > 0) {
                            listener.onQueryPurchasesFinished(GPCException.noneException(),
                                    convertOwnedProducts(consumableOwnedProductList));
                        } else {
                            listener.onQueryPurchasesFinished(GPCException.noneException(), null);
                        }
                    }else{
                        listener.onQueryPurchasesFinished(GPCException.noneException(), null);
                    }
                } else if(errorVO.getErrorCode() == -1090){
                    listener.onQueryPurchasesFinished(GPCExceptionUtils.instantiatedException("120910", "20", errorVO.getErrorCode()), null);
                } else if(errorVO.getErrorCode() == -1002){
                    listener.onQueryPurchasesFinished(GPCExceptionUtils.instantiatedException("120903", "20", errorVO.getErrorCode()), null);
                } else {
                    listener.onQueryPurchasesFinished(GPCExceptionUtils.instantiatedException("120903", "20", errorVO.getErrorCode()), null);
                }
            }
        });
    }

    /**
     * Get Item Sku Details
     * @param inAppSkus List<String. inAppSkus string list
     * @param subscriptionSkus List<String> subscriptionSkus string list
     * @param listener call Back PaymentClientQuerySkuDetailsResponseListener
     */
    @Override
    public void querySkuDetails(List<String> inAppSkus, List<String> subscriptionSkus, PaymentClientQuerySkuDetailsResponseListener listener) {
        if(iapHelper == null){
            initIapHelper();
        }
        LogUtils.i(logTag, "querySkuDetails====== inAppSkus.size:" + inAppSkus.toString());
        // Only inAppSkus are sent; subscriptionSkus is not read. The ids are joined with commas
        // and the trailing comma is cut: ["gem10","gem50"] gives "gem10,gem50," and then
        // "gem10,gem50". An empty list leaves "" and skips the trim.
        String itemsid = "";
        for (int i = 0; i < inAppSkus.size(); i++) {
            itemsid = itemsid + inAppSkus.get(i) + ",";
        }
        if(itemsid != null && !itemsid.equals("")){
            itemsid = itemsid.substring(0,itemsid.length()-1);
        }
        LogUtils.i(logTag, "querySkuDetails====== itemsid:" + itemsid);
        iapHelper.getProductsDetails(itemsid, new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo errorVO, ArrayList<ProductVo> productList) {
                LogUtils.i(logTag, "getProductsDetails errorVO.getErrorCode():" + errorVO.getErrorCode());
                // Product JSON is logged before the error check, and only when a list is present.
                if(productList != null) {
                    for (int i = 0; i < productList.size(); i++) {
                        LogUtils.i(logTag, productList.get(i).getJsonString());
                    }
                }
                // On success, convertSkuDetails turns a null list into an empty one, so the
                // listener always gets a non-null list; on failure it gets null.
                if (errorVO.getErrorCode() == 0) {
                    listener.onSkuDetailsResponse(GPCException.noneException(), convertSkuDetails(productList));
                } else if(errorVO.getErrorCode() == -1090){
                    listener.onSkuDetailsResponse(GPCExceptionUtils.instantiatedException("120911", "20", errorVO.getErrorCode()), null);
                } else {
                    listener.onSkuDetailsResponse(GPCExceptionUtils.instantiatedException("120902", "20", errorVO.getErrorCode()), null);
                }
            }
        });
    }

    /**
     * 呼叫交易流程頁面，
     */
    @Override
    public void purchaseFlow(String productId, String token, String method,
                             String developerPayload, GPCPaymentPurchaseParams paymentPurchaseParams,
                             PaymentClientPurchasedListener listener) {
        LogUtils.d(logTag, "purchaseFlow developPayload:" + developerPayload);
        // Only one purchase can be in flight. While purchaseState is 4, a second call is rejected
        // with "-2" on its own listener, and the stored purchasedListener and the running flow are
        // left untouched.
        if (purchaseState == 4) {
            listener.onPurchased(GPCException.exception("-2"), null);
            return;
        }

        // The state is set before the server request, so a call that arrives during the
        // asynchronous order-sign step is also rejected. Every later outcome goes through
        // notifyPurchased, which resets the state.
        purchaseState = 4;
        this.purchasedListener = listener;
        final String productId1 = productId;
        // developerPayload, not the method argument, is what requestOrderSign parses and forwards
        // to the server; method and token are not read in this flow.
        requestOrderSign(productId, developerPayload, new OrderSignCallback() {
            @Override
            public void onOrderSign(GPCException exception, final String orderNumber) {
                // A missing or empty order number counts as a failure even when the service
                // reports no error, and payment is never started in that case.
                if (!exception.isNone() || TextUtils.isEmpty(orderNumber)) {
                    notifyPurchased(GPCExceptionUtils.instantiatedException("120904", "20"), null);
                }else{
                    LogUtils.d(logTag, "Samsung pay orderNumber:" + orderNumber);

                    // orderNumber is sent as the Samsung pass-through parameter so that the result
                    // can be matched to this order below.
                    iapHelper.startPayment(productId1, orderNumber, false, new OnPaymentListener() {
                        @Override
                        public void onPayment(ErrorVo errorVO, PurchaseVo purchaseVO) {
                            if (errorVO != null) {
                                LogUtils.d(logTag, errorVO.dump());
                                if (errorVO.getErrorCode() == 0) {// Payment success.
                                    LogUtils.d(logTag, "Samsung pay queryPurchases IAP_ERROR_NONE"  +  orderNumber);
                                    // Success is accepted only when the returned pass-through
                                    // value equals the order number. For example, if "A123" was
                                    // sent and null or "A124" comes back, the mismatch error is
                                    // reported instead of a purchase.
                                    if (purchaseVO != null && orderNumber != null && purchaseVO.getPassThroughParam() != null && orderNumber.equals(purchaseVO.getPassThroughParam())) {
                                        LogUtils.d(logTag, "Samsung pay queryPurchases ====" + purchaseVO.getPassThroughParam());
                                        List<PurchaseVo> purchasedItemList = new ArrayList<>();
                                        purchasedItemList.add(purchaseVO);
                                        notifyPurchased(GPCException.noneException(), convertPurchases(purchasedItemList));
                                    } else {
                                        LogUtils.e(logTag, "passThroughParam is mismatched!");
                                        notifyPurchased(GPCExceptionUtils.instantiatedException("120908", "10"), null);

                                    }
                                }  else if (errorVO.getErrorCode() == 1) {// The user canceled the payment.
                                    LogUtils.d(logTag, "Samsung pay queryPurchases IAP_PAYMENT_IS_CANCELED " + errorVO.getErrorCode());
                                    // Cancellation and a busy helper are reported with the plain
                                    // codes "-3" and "-4" through GPCException.exception, not
                                    // through instantiatedException.
                                    notifyPurchased(GPCException.exception("-3"), null);
                                } else if (errorVO.getErrorCode() == -1090) {//IAP_ERROR_ANOTHER_OPERATION_RUNNING
                                    LogUtils.e(logTag, "Samsung pay queryPurchases IAP_ERROR_ANOTHER_OPERATION_RUNNING " + errorVO.getErrorCode());
                                    notifyPurchased(GPCException.exception("-4"), null);
                                } else {
                                    LogUtils.d(logTag, "Samsung pay queryPurchases Other Error " + errorVO.getErrorCode());
                                    notifyPurchased(GPCExceptionUtils.instantiatedException("120907", "10", errorVO.getErrorCode()), null);
                                }
                            }else{
                                // A null ErrorVo is treated as a failure with no purchases, and
                                // notifyPurchased still clears the purchasing state.
                                notifyPurchased(GPCExceptionUtils.instantiatedException("120901", "10"), null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * This call will Consume Item,
     *  Use @OnConsumePurchasedItemsListener Class To Consume Item
     */
    @Override
    public void consume(GPCPaymentClientPurchase purchase, String token,
                        PaymentClientConsumePurchaseListener listener) {
        final PaymentClientConsumePurchaseListener purchaseListener = listener;
        final GPCPaymentClientPurchase gpcPaymentClientPurchase = purchase;

        LogUtils.d(logTag, "Samsung pay consume isConsumable:" + purchase.isConsumable());

        // Non-consumable purchases are rejected before any Samsung call, and the listener still
        // gets the purchase back.
        if(!purchase.isConsumable()){
            listener.onConsumeFinished(GPCExceptionUtils.instantiatedException("120912", "20"), purchase);
            return;
        }

        if(iapHelper == null){
            initIapHelper();
        }
        LogUtils.d(logTag, "Samsung pay consume item:" + purchase.getSku());
        // Consumption is keyed by the Samsung purchase id, not by the SKU, which is only logged.
        iapHelper.consumePurchasedItems(purchase.getPurchaseId(), new OnConsumePurchasedItemsListener() {
            @Override
            public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeItemList) {
                // Every outcome, including a null ErrorVo, returns the same original purchase
                // object, so the caller can match the result to its request.
                if(errorVo != null) {
                    LogUtils.d(logTag, "Samsung pay consume errorVO.getErrorCode():" + errorVo.getErrorCode());
                    if (errorVo.getErrorCode() == 0 ) {
                        purchaseListener.onConsumeFinished(GPCException.noneException(), gpcPaymentClientPurchase);
                    } else if(errorVo.getErrorCode() == -1090){
                        purchaseListener.onConsumeFinished(GPCExceptionUtils.instantiatedException("120909", "20", errorVo.getErrorCode()), gpcPaymentClientPurchase);
                    } else {
                        purchaseListener.onConsumeFinished(GPCExceptionUtils.instantiatedException("120906", "20", errorVo.getErrorCode()), gpcPaymentClientPurchase);
                    }
                } else {
                    purchaseListener.onConsumeFinished(GPCExceptionUtils.instantiatedException("120906", "20"), gpcPaymentClientPurchase);
                }
            }
        });
    }

    /**
     * Note：三星平台不处理此接口，直接回调成功
     */
    @Override
    public void acknowledgePurchase(GPCPaymentClientPurchase purchase, String token,
                                    PaymentClientAcknowledgePurchaseListener listener) {
        // Reports success at once without contacting the store; there is no failure path.
        listener.onAcknowledgeFinished(GPCException.noneException());
    }

    private void notifyInitialized(GPCException exception){
        // Does nothing when init was never called with a listener.
        if(initializeListener != null){
            initializeListener.onInitialized(exception);
        }
    }

    public final List<GPCPaymentClientPurchase> convertPurchases(List<PurchaseVo> purchaseList){
        // Unlike the other converters, a null input gives null here. Each PurchaseVo that fails to
        // convert is logged and dropped, so the result can be shorter than the input.
        if(purchaseList == null){
            return null;
        }
        List<GPCPaymentClientPurchase> purchases = new ArrayList<>();
        for(PurchaseVo purchase: purchaseList){
            try {
                purchases.add(new GPCPaymentClientPurchase(purchase));
            } catch (Exception e) {
                LogUtils.e(logTag,"Convert Purchases", e);
            }
        }
        return purchases;
    }


    /**
     * Always returns a list, which is empty for a null input; entries that throw during conversion
     * are logged and skipped.
     */
    public final List<GPCPaymentClientSkuDetails> convertSkuDetails(List<ProductVo> productList){
        List<GPCPaymentClientSkuDetails> gpcPaymentClientSkuDetailsList = new ArrayList<>();
        if(productList != null){
            for(ProductVo productVo: productList){
                try {
                    gpcPaymentClientSkuDetailsList.add(new GPCPaymentClientSkuDetails(productVo));
                } catch (Exception e) {
                    LogUtils.e(logTag,"Convert SkuDetails", e);
                }
            }
        }
        return gpcPaymentClientSkuDetailsList;
    }


    /**
     * Wraps owned items as GPCPaymentClientPurchase, the same type that convertPurchases builds
     * from a new payment, so queried and fresh purchases reach consume in one form; entries that
     * fail are logged and skipped.
     */
    public final List<GPCPaymentClientPurchase> convertOwnedProducts(List<OwnedProductVo> productList){
        List<GPCPaymentClientPurchase> gpcPaymentClientSkuDetailsList = new ArrayList<>();
        if(productList != null){
            for(OwnedProductVo productVo: productList){
                try {
                    gpcPaymentClientSkuDetailsList.add(new GPCPaymentClientPurchase(productVo));
                } catch (Exception e) {
                    LogUtils.e(logTag,"Convert SkuDetails", e);
                }
            }
        }
        return gpcPaymentClientSkuDetailsList;
    }

    public final void initIapHelper() {
        LogUtils.d(logTag, "IAP_MODE:" + operationMode.name());
        // Reassigns the helper for this activity and applies the static operationMode. Because
        // that mode is static and read here, a change takes effect on the next call to this method
        // in any client.
        iapHelper = IapHelper.getInstance(activity);
        iapHelper.setOperationMode(operationMode);
    }

    private void notifyPurchased(GPCException exception, List<GPCPaymentClientPurchase> purchases) {
        // The finally block returns purchaseState to idle even if the listener throws, so a
        // failing callback cannot block later purchases.
        try {
            if (purchasedListener != null) {
                purchasedListener.onPurchased(exception, purchases);
            }
        } finally {
            purchaseState = 5;
        }
    }


    /**
     * Receives either a none exception with the order number, or the service's exception with
     * null.
     */
    public interface OrderSignCallback{
        void onOrderSign(GPCException exception, String orderNumber);
    }
    /**
     * @param itemSku
     *            商品ID
     * @param method
     *            支付方式
     * @param orderSignCallback
     *            訂單簽名 CallBack
     */
    public final void requestOrderSign(String itemSku, String method, final OrderSignCallback orderSignCallback){
        // These ids default to empty strings and are used only by the log lines below.
        String chaId="",serverId="";
        try {
            if(!TextUtils.isEmpty(method)) {
                // A payload that parses as JSON is re-serialized through toString before it is
                // sent. server_id is read before cha_id: if server_id is absent, getString throws,
                // both ids stay empty and method keeps its raw text. If only cha_id is absent,
                // serverId is set but method is likewise left raw.
                JSONObject jsonObject = new JSONObject(method);
                serverId = jsonObject.getString("server_id");
                chaId = jsonObject.getString("cha_id");
                method = jsonObject.toString();
            }
        }catch (Exception e){
            // Keep the defaults when the payload is not valid JSON
        }

        LogUtils.d(logTag, "getOrderSign chaId:" + chaId);
        LogUtils.d(logTag, "getOrderSign serverId:" + serverId);
        // The user id comes from the current session, which is dereferenced without a check, so a
        // session must exist when a purchase starts.
        paymentService.getSamsungOrdersSerialNumber(GPCSessionManager.sharedInstance().currentSession().getUserId(), itemSku, method,
                new PaymentItemsOrdersSerialListener() {
                    @Override
                    public void onPaymentItemsOrdersSerialFinished(GPCException exception, String orderNumber) {
                        // Errors pass through unchanged with a null number. On success the number
                        // is forwarded as is, even if empty, and purchaseFlow does the emptiness
                        // check.
                        if (exception.isNone()) {
                            orderSignCallback.onOrderSign(GPCException.noneException(), orderNumber);
                        }else{
                            orderSignCallback.onOrderSign(exception, null);
                        }
                    }
                });



    }

}
