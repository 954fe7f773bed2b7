package com.garbelix.sdk.payment.service.bean;

import com.garbelix.sdk.payment.bean.GPCSubscriptionPayload;

/**
 * The gateway's answer to whether the user may subscribe to a product: changeable is false when the user
 * should keep paying the subscription held instead; the linked product is the subscription the user holds
 * (that a new one replaces); the promotion is an offer the user may buy; the subscription payload is that of
 * the subscription held.
 */
public class GPCCheckSubscriptionResult {
    /**
     * False means the user should keep paying the subscription held rather than switch.
     */
    private boolean changeable;
    private String promotionTag;
    private String promotionToken;
    /**
     * The product id of the subscription held, the one that a new purchase replaces.
     */
    private String linkedProductId;
    /**
     * The payload of the subscription held, not of the product asked for.
     */
    private GPCSubscriptionPayload subscriptionPayload;

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public void setPromotionTag(String promotionTag) {
        this.promotionTag = promotionTag;
    }

    public String getPromotionToken() {
        return promotionToken;
    }

    public void setPromotionToken(String promotionToken) {
        this.promotionToken = promotionToken;
    }

    public String getLinkedProductId() {
        return linkedProductId;
    }

    public void setLinkedProductId(String linkedProductId) {
        this.linkedProductId = linkedProductId;
    }

    public GPCSubscriptionPayload getSubscriptionPayload() {
        return subscriptionPayload;
    }

    public void setSubscriptionPayload(GPCSubscriptionPayload subscriptionPayload) {
        this.subscriptionPayload = subscriptionPayload;
    }
}
