// Stand-in for RuStore billing's purchases use case (RuStoreBillingClient.getPurchases()): only the members this
// project calls.
package ru.rustore.sdk.billingclient;

import java.util.List;

import kotlin.Unit;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.core.tasks.Task;

public class PurchasesUseCase {
    PurchasesUseCase() {
    }

    /** The player's purchases, in every state. */
    public Task<List<Purchase>> getPurchases() {
        return Task.completed(StandInRuStore.purchases());
    }

    public Task<Purchase> getPurchaseInfo(String purchaseId) {
        Purchase purchase = StandInRuStore.purchase(purchaseId);
        return purchase == null ? Task.<Purchase>failed(new IllegalArgumentException("no purchase " + purchaseId))
                : Task.completed(purchase);
    }

    public Task<PaymentResult> purchaseProduct(String productId, String orderId, Integer quantity, String developerPayload) {
        return Task.completed(StandInRuStore.pay(productId, orderId, quantity, developerPayload));
    }

    /** A paid purchase is confirmed: a consumable one is used up and no longer among the purchases. */
    public Task<Unit> confirmPurchase(String purchaseId, String developerPayload) {
        return StandInRuStore.confirm(purchaseId) ? Task.completed(Unit.INSTANCE)
                : Task.<Unit>failed(new IllegalStateException("purchase " + purchaseId + " is not paid"));
    }
}
