// Stand-in for Samsung IAP's HelperDefine: only the members this project calls.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    private HelperDefine() {
    }

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION
    }
}
