package com.garbelix.sdk.accountmanagementguideline;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bindings of every login type.
 */
public class GPCAccountManagerGuidelineDefaultCompatProxy implements GPCAccountManagerGuidelineCompatProxy {
    @Override
    public List<String> getSupportedLoginTypes() {
        // An empty list means every login type. A fresh list is returned on each call.
        return new ArrayList<>();
    }
}
