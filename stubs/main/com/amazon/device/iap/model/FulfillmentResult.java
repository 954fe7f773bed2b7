// Stand-in for Amazon IAP's FulfillmentResult: only the members this project calls.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
