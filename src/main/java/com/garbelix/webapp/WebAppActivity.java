package com.garbelix.webapp;

import com.garbelix.operations.base.BaseWebActivity;
import com.garbelix.operations.migrate.utils.modules.RepaymentModule;
import com.garbelix.tsh.pay.Repayment;

/**
 * The web Activity the operations web apps (ticket, live chat, ...) are shown in. The ticket page's
 * repayment goes through its own RepaymentModule, started when the page first asks for it; its
 * results go to the page.
 */
public class WebAppActivity extends BaseWebActivity {

    private RepaymentModule repaymentModule;

    /**
     * Created lazily, so pages that never query products or repay never create the module.
     */
    private RepaymentModule repaymentModule() {
        if (repaymentModule == null) {
            repaymentModule = new RepaymentModule();
            repaymentModule.registerRepayment(this, new Repayment());
            // Events from the module go straight to the page through jsHandler.
            repaymentModule.init(this, (event, errorCode, productId) -> jsHandler.sendRepaymentEvent(event, errorCode, productId));
        }
        return repaymentModule;
    }

    @Override
    public void onQueryProducts() {
        repaymentModule().onQueryProducts((errorCode, hasPurchase, products) -> jsHandler.sendQueryProductsResult(errorCode, hasPurchase, products));
    }

    @Override
    public void onRepay(String s) {
        repaymentModule().onRepay(s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the page never asked for repayment, so there is nothing to tear down.
        if (repaymentModule != null) {
            repaymentModule.onDestroy();
        }
    }
}
