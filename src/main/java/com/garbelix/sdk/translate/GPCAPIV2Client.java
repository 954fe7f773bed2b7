package com.garbelix.sdk.translate;

import com.garbelix.sdk.utils.modules.ModulesManager;

/**
 * Where the platform's system server (the translator) is: the family's general server of the
 * "system" service.
 */
public class GPCAPIV2Client {
    /**
     * Made once; holds no state of its own.
     */
    private static final GPCAPIV2Client INSTANCE = new GPCAPIV2Client();

    public static GPCAPIV2Client getInstance() {
        return INSTANCE;
    }

    /**
     * Read from the local config on each call, so a changed config applies at once.
     */
    public String getSystemServerHostAddress() {
        return ModulesManager.getLocalConfigManager().getGeneralUrl("system").URL();
    }
}
