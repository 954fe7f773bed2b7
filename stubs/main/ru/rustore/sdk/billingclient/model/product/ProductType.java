// Stand-in for RuStore billing's ProductType: only the members this project calls.
package ru.rustore.sdk.billingclient.model.product;

public enum ProductType {
    CONSUMABLE
}
