// Stand-in for Amazon IAP's PurchasingService: only the members this project calls. The Appstore's answers, from
// StandInAmazonAppstore's products and receipts, go to the PurchasingListener the game registers, on the main thread.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        StandInAmazonAppstore.register(listener);
    }

    /** Asks for the signed-in Amazon user. */
    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                StandInAmazonAppstore.userData());
        StandInAmazonAppstore.answer(listener -> listener.onUserDataResponse(response));
    }

    /** Asks for the products of the skus: those the Appstore sells, and the skus it does not. */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = StandInAmazonAppstore.productData(skus);
        Set<String> unavailable = new HashSet<>(skus);
        unavailable.removeAll(found.keySet());
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                found, unavailable);
        StandInAmazonAppstore.answer(listener -> listener.onProductDataResponse(response));
    }

    /** Asks for the receipts not fulfilled yet. */
    public static void getPurchaseUpdates(boolean reset) {
        // reset is ignored here; Amazon's gives all purchases when it is true, and only those
        // since the last call when it is false.
        List<Receipt> receipts = StandInAmazonAppstore.unfulfilled();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                StandInAmazonAppstore.userData(), receipts);
        StandInAmazonAppstore.answer(listener -> listener.onPurchaseUpdatesResponse(response));
    }

    /** Shows the Appstore's purchase screen; a paid purchase gives a receipt (StandInAmazonAppstore.lastReceipt()). */
    public static void purchase(String sku) {
        final PurchaseResponse response = StandInAmazonAppstore.purchase(sku);
        StandInAmazonAppstore.answer(listener -> listener.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        StandInAmazonAppstore.fulfill(receiptId);
    }
}
