// Stand-in for Amazon IAP's Product: only the members this project calls (none: the app keeps products by sku).
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final ProductType productType;

    public Product(String sku, ProductType productType) {
        this.sku = sku;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "Product(" + sku + ", " + productType + ")";
    }
}
