// Stand-in for Google Play Billing's BillingConfigResponseListener: only the members this project calls.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
