// Stand-in for Samsung IAP's PurchaseVo: only the members this project calls.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    /** What the app gave the payment to carry through it. */
    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }
}
