package com.garbelix.sdk.utils.factory;

import com.garbelix.sdk.utils.modules.ModulesManager;

/**
 * Where the SDK's parts get their service clients.
 */
public class Factory {

    /**
     * The one ServiceFactory of the process, held by ModulesManager.
     */
    public static ServiceFactory serviceFactory() {
        return ModulesManager.serviceFactory();
    }
}
