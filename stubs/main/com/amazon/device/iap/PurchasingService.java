// Stand-in for Amazon IAP's PurchasingService: only the members this project calls. The answers of the Appstore go
// to the app's PurchasingListener, which this project does not register (the game does): here they are kept by
// StandInAmazonAppstore, where a test takes them.
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;

public final class PurchasingService {
    private PurchasingService() {
    }

    /** Asks for the signed-in Amazon user: the answer is StandInAmazonAppstore.userData(). */
    public static void getUserData() {
    }

    /** Asks for the receipts not fulfilled yet: the answer is StandInAmazonAppstore.unfulfilled(). */
    public static void getPurchaseUpdates(boolean reset) {
    }

    /** Shows the Appstore's purchase screen; a paid purchase gives a receipt (StandInAmazonAppstore.lastReceipt()). */
    public static void purchase(String sku) {
        StandInAmazonAppstore.purchase(sku);
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        StandInAmazonAppstore.fulfill(receiptId);
    }
}
