/*
 * Success callback of RuStore's product query, paired with ProductsFailureListener. It reaches the
 * query's runnable, and so its listener and manager, through the SkuAuthSuccessListener it was
 * made with.
 */
package com.garbelix.sdk.payment.flow.client.rustore;

import java.util.List;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.core.tasks.OnSuccessListener;

/**
 * The products found, as store details.
 */
public class ProductsSuccessListener implements OnSuccessListener<List<Product>> {
    public final SkuAuthSuccessListener authListener;

    public ProductsSuccessListener(SkuAuthSuccessListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void onSuccess(List<Product> products) {
        // Result 0 with an empty message marks success, and the conversion uses the runnable's own
        // manager.
        authListener.runnable.listener.onQueryProductsFinished(0, "",
                RuStoreBillingManager.accessToSkuDetails(authListener.runnable.manager, products));
    }
}
