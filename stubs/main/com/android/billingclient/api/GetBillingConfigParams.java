// Stand-in for Google Play Billing's GetBillingConfigParams: only the members this project calls.
package com.android.billingclient.api;

public class GetBillingConfigParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
