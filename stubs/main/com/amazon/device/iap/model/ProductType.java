// Stand-in for Amazon IAP's ProductType: only the members this project calls.
package com.amazon.device.iap.model;

public enum ProductType {
    ENTITLED, SUBSCRIPTION, CONSUMABLE
}
