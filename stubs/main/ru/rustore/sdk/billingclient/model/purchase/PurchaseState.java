// Stand-in for RuStore billing's PurchaseState: only the members this project calls, and the state of a purchase
// that waits for its payment.
package ru.rustore.sdk.billingclient.model.purchase;

public enum PurchaseState {
    INVOICE_CREATED, PAID, CONFIRMED
}
