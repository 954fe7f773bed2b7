// Stand-in for the Amazon Appstore's side of Amazon IAP (not a library class): the signed-in user, the products a
// test configures, the receipts of the purchases and their fulfillment. It answers unpaid: a purchase gives a
// receipt only when a test's own call approves it (approveNextPurchase). It answers through the PurchasingListener
// registered with PurchasingService, on the main thread.
package com.amazon.device.iap;

import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class StandInAmazonAppstore {
    private static final String USER_ID = "amzn1.account.STANDIN";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final Map<String, ProductType> products = new LinkedHashMap<>();
    private static final Set<String> approvals = new HashSet<>();
    /** receipt id -> receipt, in the order of the purchases */
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static final AtomicLong next = new AtomicLong(1);
    private static PurchasingListener listener;

    private StandInAmazonAppstore() {
    }

    public static synchronized void addProduct(String sku, ProductType productType) {
        products.put(sku, productType);
    }

    /** The Appstore's answer to a product data request: the products of these skus that it sells. */
    public static synchronized Map<String, Product> productData(Collection<String> skus) {
        Map<String, Product> found = new LinkedHashMap<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, new Product(sku, products.get(sku)));
            }
        }
        return found;
    }

    /** The signed-in Amazon user. */
    public static UserData userData() {
        return new UserData(USER_ID, "US");
    }

    /** The player pays the next purchase of the sku. */
    public static synchronized void approveNextPurchase(String sku) {
        approvals.add(sku);
    }

    /** The receipt of the last paid purchase; null when none was paid. */
    public static synchronized Receipt lastReceipt() {
        Receipt last = null;
        for (Receipt receipt : receipts.values()) {
            last = receipt;
        }
        return last;
    }

    /** The receipts not fulfilled yet. */
    public static synchronized List<Receipt> unfulfilled() {
        List<Receipt> list = new ArrayList<>();
        for (Receipt receipt : receipts.values()) {
            if (!fulfilled.contains(receipt.getReceiptId())) {
                list.add(receipt);
            }
        }
        return list;
    }

    public static synchronized boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    public static synchronized void reset() {
        products.clear();
        approvals.clear();
        receipts.clear();
        fulfilled.clear();
        listener = null;
    }

    static synchronized void register(PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** Hands an answer to the registered listener on the main thread; with none registered, nobody gets it. */
    static synchronized void answer(final Consumer<PurchasingListener> answer) {
        final PurchasingListener to = listener;
        if (to != null) {
            MAIN.post(() -> answer.accept(to));
        }
    }

    /**
     * Without an earlier approveNextPurchase this purchase fails. Each approval pays for one
     * purchase of its sku only, so buying the same sku twice needs two approvals.
     */
    static synchronized PurchaseResponse purchase(String sku) {
        if (!products.containsKey(sku)) {
            return new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, userData(), null);
        }
        if (!approvals.remove(sku)) {
            return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, userData(), null);
        }
        Receipt receipt = new Receipt("amzn-receipt-" + next.getAndIncrement(), sku, products.get(sku), false);
        receipts.put(receipt.getReceiptId(), receipt);
        return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, userData(), receipt);
    }

    static synchronized void fulfill(String receiptId) {
        if (receipts.containsKey(receiptId)) {
            fulfilled.add(receiptId);
        }
    }
}
