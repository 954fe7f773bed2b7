package com.garbelix.sdk.utils.factory;

import com.garbelix.sdk.account.service.AccountService;
import com.garbelix.sdk.account.service.AccountServiceAGImpl;

/**
 * Hands out the implementations of the SDK's feature services.
 */
public class MiscFactory {

    public static AccountService getAccountService() {
        return new AccountServiceAGImpl();
    }
}
