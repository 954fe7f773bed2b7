/*
 * Passes the Amazon Appstore's answers to the GPCIapManager it was built with. Loaded payment
 * items become product-data requests in batches of SEARCHPRECOUNT skus. A user-data answer sets
 * the Amazon user, and product data and receipts go to the manager. Failed user, product and
 * purchase requests are reported to the manager as preparing or purchase failures. It has to be
 * registered with PurchasingService before requests are made, so that their answers reach it.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.amazon_iap.GPCIapManager;
import com.garbelix.sdk.payment.bean.GPCGameItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The game's listener of the Amazon Appstore (platform "5"). Once the items are loaded it asks for
 * their products, SEARCHPRECOUNT skus at a time, and it hands each answer of the Appstore to
 * GPCIapManager.
 */
public class AmazonPurchasingListener implements PurchasingListener, GPCIapManager.PaymentItemsListener {
    private static final String TAG = "AmazonPurchasing";

    private final GPCIapManager m_IapManager;

    public AmazonPurchasingListener(GPCIapManager iapManager) {
        m_IapManager = iapManager;
    }

    @Override
    public void onPaymentItemsLoadFinished(GPCException exception, List<GPCGameItem> gameItems) {
        // If the items did not load, no product data is asked for and the manager is not told.
        if (exception.isOccurred()) {
            Log.w(TAG, "items not loaded: " + exception.getReadableUniqueCode());
            return;
        }
        // A set, so a repeated item id counts once toward a batch. If SEARCHPRECOUNT were 100, 250
        // distinct items would give requests of 100, 100 and 50 skus.
        Set<String> skus = new HashSet<>();
        for (GPCGameItem item : gameItems) {
            skus.add(String.valueOf(item.getId()));
            if (skus.size() == GPCIapManager.SEARCHPRECOUNT) {
                PurchasingService.getProductData(skus);
                // A new set is started for the next batch instead of clearing the one just handed
                // to getProductData.
                skus = new HashSet<>();
            }
        }
        // Sends the last, partial batch; nothing is sent when the items filled whole batches or
        // the list was empty.
        if (!skus.isEmpty()) {
            PurchasingService.getProductData(skus);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            m_IapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
        } else {
            // No product is involved, so the sku is null.
            m_IapManager.PurchasePrepare(GPCIapManager.AmazonPreparingFailureType.GET_USER_DATA, null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // A failed answer as a whole gives one preparing failure with no sku.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            m_IapManager.PurchasePrepare(GPCIapManager.AmazonPreparingFailureType.GET_PRODUCT_DATA, null);
            return;
        }
        m_IapManager.getValidPurchaseForSkus(response.getProductData());
        // The valid products are handed over first, then each sku the store does not know is
        // reported on its own.
        for (String sku : response.getUnavailableSkus()) {
            m_IapManager.PurchasePrepare(GPCIapManager.AmazonPreparingFailureType.GET_PRODUCT_DATA, sku);
        }
    }

    /**
     * A failed purchase comes without a receipt, so its sku is not known here.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            m_IapManager.handleReceipt(response.getReceipt(), response.getUserData());
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU) {
            m_IapManager.purchaseInvalidProductFailed(null);
        } else {
            m_IapManager.purchaseFailed(null);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed updates answer is dropped; each returned receipt is handled with the same user
        // data.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                m_IapManager.handleReceipt(receipt, response.getUserData());
            }
        }
    }
}
