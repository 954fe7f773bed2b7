package com.garbelix.sdk.payment.amazon_iap;

/**
 * The Amazon user signed in to the Appstore and the marketplace of the account.
 */
public class GPCUserIapData {
    /**
     * Both values are fixed at construction. Only the user id has a getter; the marketplace is
     * read only through toString.
     */
    private final String amazonUserId;
    private final String amazonMarketplace;

    public GPCUserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    @Override
    public String toString() {
        return "GPCUserIapData{amazonUserId=" + amazonUserId + ", amazonMarketplace=" + amazonMarketplace + "}";
    }
}
