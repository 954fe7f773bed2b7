// Stand-in for RuStore billing's RuStoreBillingClient: only the members this project calls. Its answers come from
// StandInRuStore.
package ru.rustore.sdk.billingclient;

import android.content.Intent;

public class RuStoreBillingClient {
    public static final Companion Companion = new Companion();

    private final PurchasesUseCase purchases = new PurchasesUseCase();
    private final ProductsUseCase products = new ProductsUseCase();
    private final UserInfoUseCase userInfo = new UserInfoUseCase();

    RuStoreBillingClient() {
    }

    public PurchasesUseCase getPurchases() {
        return purchases;
    }

    public ProductsUseCase getProducts() {
        return products;
    }

    public UserInfoUseCase getUserInfo() {
        return userInfo;
    }

    /**
     * The RuStore app sends the player back by the app's link after a payment; here the payment's outcome has
     * reached the purchase's task already, so the link carries nothing more.
     */
    public void onNewIntent(Intent intent) {
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
