// Stand-in for RuStore billing's RuStoreBillingClientExt (Kotlin file class): only the members this project calls.
package ru.rustore.sdk.billingclient.utils.pub;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.StandInRuStore;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreBillingClientExtKt {
    private RuStoreBillingClientExtKt() {
    }

    /** Whether the player can pay in RuStore on this device. */
    public static Task<PurchaseAvailabilityResult> checkPurchasesAvailability(RuStoreBillingClient.Companion companion) {
        return Task.<PurchaseAvailabilityResult>completed(StandInRuStore.isAvailable() ? new PurchaseAvailabilityResult.Available()
                : new PurchaseAvailabilityResult.Unavailable(new IllegalStateException("RuStore payments unavailable")));
    }
}
