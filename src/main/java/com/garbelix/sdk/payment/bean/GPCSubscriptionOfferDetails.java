package com.garbelix.sdk.payment.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer of a subscription in the store: the token that buys it, its recurring plan (the original
 * contract) and the promotional phases before it.
 */
public class GPCSubscriptionOfferDetails {
    private int type;
    /**
     * Null until setTags is called.
     */
    private List<String> tags;
    private String token;
    private Contract originalContract;
    /**
     * Final, and never null. It starts empty and callers fill it through getPromotionContracts,
     * since there is no setter.
     */
    private final List<Contract> promotionContracts = new ArrayList<>();

    public void setType(int type) {
        this.type = type;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOriginalContract(Contract originalContract) {
        this.originalContract = originalContract;
    }

    public List<Contract> getPromotionContracts() {
        return promotionContracts;
    }

    /**
     * One pricing phase: a price per billing period (ISO 8601, e.g. "P1M"), for a number of cycles.
     */
    public static class Contract implements GPCGameItemPricingContract {
        private String billingPeriod;
        /**
         * Formatted text for display; priceAmountMicros holds the number.
         */
        private String price;
        /**
         * In millionths of the currency unit, so 4990000 micros is 4.99.
         */
        private long priceAmountMicros;
        private String currencyCode;
        /**
         * How many billing periods this phase lasts; 3 cycles of "P1M" is three months.
         */
        private int billingCycleCount;
        private int recurrenceMode;

        public void setBillingPeriod(String billingPeriod) {
            this.billingPeriod = billingPeriod;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public void setBillingCycleCount(int billingCycleCount) {
            this.billingCycleCount = billingCycleCount;
        }

        public void setRecurrenceMode(int recurrenceMode) {
            this.recurrenceMode = recurrenceMode;
        }
    }
}
