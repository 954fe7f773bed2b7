package com.garbelix.sdk.accountmanagementguideline;

import java.util.List;

/**
 * What the guideline needs from its host.
 */
public interface GPCAccountManagerGuidelineCompatProxy {
    /**
     * The login types (server names, e.g. "googleplay") whose bindings the guideline lists; all
     * when empty.
     */
    List<String> getSupportedLoginTypes();
}
