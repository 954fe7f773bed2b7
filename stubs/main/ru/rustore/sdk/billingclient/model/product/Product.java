// Stand-in for RuStore billing's Product: only the members this project calls.
package ru.rustore.sdk.billingclient.model.product;

public class Product {
    private final String productId;
    private final ProductType productType;
    private final String title;
    private final String description;
    private final String priceLabel;
    private final Integer price;
    private final String currency;

    /**
     * price is in minor units (kopecks): 15000 is 150.00.
     */
    public Product(String productId, ProductType productType, String title, String description, String priceLabel,
                   Integer price, String currency) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.priceLabel = priceLabel;
        this.price = price;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public Integer getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
