package com.garbelix.sdk.payment.bean;

/**
 * The amounts the compliance rules let a player spend: per purchase, per day and per month (0 none, -1 no cap),
 * with the text shown when a cap is reached.
 */
public class GPCPurchaseRestriction {
    /**
     * Amounts are doubles: 0 allows no spending, -1 means no cap, and any positive value is the
     * cap.
     */
    private double single;
    private double daily;
    private double monthly;
    /**
     * Null until setText is called, so callers that read the message must expect null.
     */
    private GPCPurchaseRestrictionText text;

    public double getSingle() {
        return single;
    }

    public void setSingle(double single) {
        this.single = single;
    }

    public double getDaily() {
        return daily;
    }

    public void setDaily(double daily) {
        this.daily = daily;
    }

    public double getMonthly() {
        return monthly;
    }

    public void setMonthly(double monthly) {
        this.monthly = monthly;
    }

    public GPCPurchaseRestrictionText getText() {
        return text;
    }

    public void setText(GPCPurchaseRestrictionText text) {
        this.text = text;
    }
}
