// Stand-in for RuStore billing's PaymentResult: only the members this project calls.
package ru.rustore.sdk.billingclient.model.purchase;

public abstract class PaymentResult {
    private PaymentResult() {
    }

    /** The player paid. */
    public static final class Success extends PaymentResult {
        private final String purchaseId;

        public Success(String purchaseId) {
            this.purchaseId = purchaseId;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        @Override
        public String toString() {
            return "Success(purchaseId=" + purchaseId + ")";
        }
    }

    /** The player left the payment screen unpaid. */
    public static final class Cancelled extends PaymentResult {
        @Override
        public String toString() {
            return "Cancelled";
        }
    }

    public static final class Failure extends PaymentResult {
        private final String purchaseId;
        private final String invoiceId;
        private final String orderId;
        private final Integer quantity;
        private final String productId;
        private final boolean sandbox;
        private final Integer errorCode;

        public Failure(String purchaseId, String invoiceId, String orderId, Integer quantity, String productId, boolean sandbox,
                       Integer errorCode) {
            this.purchaseId = purchaseId;
            this.invoiceId = invoiceId;
            this.orderId = orderId;
            this.quantity = quantity;
            this.productId = productId;
            this.sandbox = sandbox;
            this.errorCode = errorCode;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "Failure(purchaseId=" + purchaseId + ", invoiceId=" + invoiceId + ", orderId=" + orderId + ", quantity="
                    + quantity + ", productId=" + productId + ", sandbox=" + sandbox + ", errorCode=" + errorCode + ")";
        }
    }
}
