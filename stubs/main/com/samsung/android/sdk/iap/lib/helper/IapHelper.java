// Stand-in for Samsung IAP's IapHelper: only the members this project calls. It talks to StandInGalaxyStore and
// answers on the main thread, as the library does.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

public class IapHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static IapHelper instance;

    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        // The mode is kept but never read; in Samsung's library it selects test or production
        // behaviour.
        operationMode = mode;
    }

    /**
     * The player's purchases not consumed, of the type ("item", "subscription", or "all").
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> owned = StandInGalaxyStore.owned(productType);
        MAIN.post(() -> listener.onGetOwnedProducts(ok(), owned));
    }

    /**
     * The products of the comma-separated ids that the store sells; an empty string asks for all of them.
     */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = StandInGalaxyStore.products(productIds);
        MAIN.post(() -> listener.onGetProducts(ok(), products));
    }

    /**
     * The store's payment screen: only a payment that a test approved is made; otherwise the player leaves it
     * (IAP_PAYMENT_IS_CANCELED). The purchase carries the pass-through parameter back.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        // showSuccessDialog is ignored here; Samsung's library uses it to show a dialog after
        // payment.
        final ErrorVo error;
        PurchaseVo purchase = null;
        if (!StandInGalaxyStore.sells(itemId)) {
            error = new ErrorVo(StandInGalaxyStore.PRODUCT_DOES_NOT_EXIST, "product does not exist: " + itemId);
        } else if (!StandInGalaxyStore.takeApproval(itemId)) {
            error = new ErrorVo(StandInGalaxyStore.PAYMENT_IS_CANCELED, "payment canceled");
        } else {
            purchase = StandInGalaxyStore.newPurchase(itemId, passThroughParam);
            error = ok();
        }
        final PurchaseVo made = purchase;
        MAIN.post(() -> listener.onPayment(error, made));
    }

    /**
     * Consumes the purchases of the comma-separated ids; fails when one of them is not an owned consumable.
     */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            if (StandInGalaxyStore.consume(purchaseId.trim())) {
                consumed.add(new ConsumeVo(purchaseId.trim()));
            }
        }
        final ErrorVo error = consumed.size() == purchaseIds.split(",").length ? ok()
                : new ErrorVo(StandInGalaxyStore.ERROR_COMMON, "not an owned consumable: " + purchaseIds);
        MAIN.post(() -> listener.onConsumePurchasedItems(error, consumed));
    }

    /**
     * The stand-in holds no connection to the store: nothing to release.
     */
    public void dispose() {
    }

    private static ErrorVo ok() {
        return new ErrorVo(0, "");
    }
}
