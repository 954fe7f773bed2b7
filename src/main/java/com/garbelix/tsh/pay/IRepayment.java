package com.garbelix.tsh.pay;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.tsh.pay.bean.GPCRepaymentItem;
import com.garbelix.tsh.pay.flow.listener.IQueryRepaymentProductsListener;
import com.garbelix.tsh.pay.flow.listener.IRepaymentListener;

/**
 * A repayment implementation. RepaymentModule accepts an object whose class implements an
 * interface of this simple name.
 */
public interface IRepayment {

    /**
     * RepaymentV3 calls these by name with these exact parameter types, so renaming one or
     * changing a parameter breaks it.
     */
    void initialize(Activity activity, IRepaymentListener listener);

    void destroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void queryProducts(IQueryRepaymentProductsListener listener);

    void repay(GPCRepaymentItem repaymentItem);

    void setRepaymentCompatProxy(RepaymentCompatProxy proxy);
}
