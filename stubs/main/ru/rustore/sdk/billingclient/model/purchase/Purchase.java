// Stand-in for RuStore billing's Purchase: only the members this project calls.
package ru.rustore.sdk.billingclient.model.purchase;

public class Purchase {
    private final String purchaseId;
    private final String productId;
    private final String orderId;
    private final String developerPayload;
    private final PurchaseState purchaseState;

    public Purchase(String purchaseId, String productId, String orderId, String developerPayload, PurchaseState purchaseState) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }
}
