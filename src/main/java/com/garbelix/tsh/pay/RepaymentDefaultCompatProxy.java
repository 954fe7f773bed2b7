package com.garbelix.tsh.pay;

import com.garbelix.operations.base.CompatProxyManager;

/**
 * The user of the operations SDK's compat proxy, which the game keeps up to date.
 */
public class RepaymentDefaultCompatProxy implements RepaymentCompatProxy {

    @Override
    public String getUserId() {
        // Not cached, so a user switch in the game is seen at once.
        return CompatProxyManager.sharedInstance().getProxy().getUserId();
    }
}
