// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: only the members this project calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
