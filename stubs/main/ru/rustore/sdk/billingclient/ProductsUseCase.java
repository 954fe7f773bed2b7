// Stand-in for RuStore billing's products use case (RuStoreBillingClient.getProducts()): only the members this
// project calls.
package ru.rustore.sdk.billingclient;

import java.util.List;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.core.tasks.Task;

public class ProductsUseCase {
    ProductsUseCase() {
    }

    /** The products of these ids that the store sells (the others are left out). */
    public Task<List<Product>> getProducts(List<String> productIds) {
        return Task.completed(StandInRuStore.products(productIds));
    }
}
