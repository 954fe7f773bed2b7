package com.garbelix.sdk.payment.service.bean;

/**
 * A QR code order: the URL the code shows and the order's serial number.
 */
public class GPCQRPayResponse {
    /**
     * The content that the QR code encodes.
     */
    private String codeURL;
    /**
     * The serial number that the waiting-for-pay requests of PaymentService take.
     */
    private String sn;

    public String getCodeURL() {
        return codeURL;
    }

    public void setCodeURL(String codeURL) {
        this.codeURL = codeURL;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
