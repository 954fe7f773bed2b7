/*
 * Wraps a payment object supplied at runtime in an IBridgeRepayment and forwards lifecycle and
 * payment calls to it. Until registerRepayment accepts an object, isRepaymentEnable is false, and
 * init, onActivityResult, onQueryProducts and onRepay only log and return. onDestroy shuts down
 * the committer if one was created, then releases and destroys the wrapper, which puts the module
 * back in that unregistered state.
 */
package com.garbelix.operations.migrate.utils.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.RepaymentCommitter;
import com.garbelix.tsh.bridge.IBridgeRepayment;
import com.garbelix.tsh.bridge.OnBridgeRepaymentInitListener;
import com.garbelix.tsh.bridge.OnQueryProductsResultListener;
import com.garbelix.tsh.bridge.RepaymentV3;

public class RepaymentModule implements Module {

    private static final String TAG = "RepaymentModule";

    private RepaymentCommitter committer;

    private IBridgeRepayment repayment;

    private Activity activity;


    /**
     * Release runs before destroy. Nulling the field makes isRepaymentEnable false, so later calls
     * are dropped. The activity is cleared even if nothing was registered.
     */
    public void destroyRepayment() {
        LogUtils.d(TAG, "GPCBridgeDispatcher repaymentv3 destroy!");
        if (repayment != null) {
            repayment.release();
            repayment.destroy();
            repayment = null;
        }
        activity = null;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Creates the committer lazily on first use, so onDestroy only calls shutdown() when something has
     * asked for it.
     */
    public RepaymentCommitter getCommitter() {
        if (committer == null) {
            committer = new RepaymentCommitter();
        }
        return committer;
    }

    public IBridgeRepayment getRepayment() {
        return repayment;
    }

    /**
     * A null activity is rejected before the registration check. This activity goes only to the
     * wrapper and is not stored in the activity field, which only registerRepayment(Activity,
     * Object) sets.
     */
    public void init(final Activity activity, final OnBridgeRepaymentInitListener listener) {
        if (activity == null) {
            LogUtils.e(TAG, "activity is null");
            return;
        }
        if (!isRepaymentEnable()) {
            LogUtils.e(TAG, "repayment is not enabled");
            return;
        }
        repayment.init(activity, listener);
    }

    public boolean isRepaymentEnable() {
        return repayment != null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the wrapper are caught and logged, so the caller never sees a failure;
        // onQueryProducts and onRepay follow the same pattern.
        try {
            if (!isRepaymentEnable()) {
                LogUtils.e(TAG, "repayment is not enabled");
                return;
            }
            repayment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            LogUtils.e(TAG, "repayment error.", e);
        }
    }

    @Override
    public void onAsyncInit() {

    }

    @Override
    public void onDestroy() {
        if (committer != null) {
            committer.shutdown();
        }
        destroyRepayment();
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {

    }

    @Override
    public void onIGXIdChange(String oldGameId, String newGameId) {

    }

    @Override
    public void onInitFinish() {

    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {

    }

    public void onQueryProducts(OnQueryProductsResultListener listener) {
        try {
            // When nothing is registered, this method never calls the listener, so a caller
            // waiting on it gets no callback.
            if (!isRepaymentEnable()) {
                LogUtils.e(TAG, "repayment is not enabled");
                return;
            }
            repayment.queryProducts(listener);
        } catch (Exception e) {
            LogUtils.e(TAG, "repayment error.", e);
        }
    }

    public void onRepay(String cpProductIds) {
        try {
            if (!isRepaymentEnable()) {
                LogUtils.e(TAG, "repayment is not enabled");
                return;
            }
            repayment.repay(cpProductIds);
        } catch (Exception e) {
            LogUtils.e(TAG, "repayment error.", e);
        }
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {

    }

    public void registerRepayment(Activity activity, Object payment) {
        this.activity = activity;
        registerRepayment(payment);
    }

    /**
     * Releases without destroying or nulling the wrapper, unlike destroyRepayment, so
     * isRepaymentEnable stays true and the wrapper can still be used.
     */
    public void releaseRepayment() {
        if (repayment != null) {
            LogUtils.d(TAG, "GPCBridgeDispatcher repaymentv3 release!");
            repayment.release();
        }
    }

    public void registerRepayment(Object repayment) {
        if (null != repayment) {
            // Any previous wrapper is destroyed before the new object is checked.
            if (null != this.repayment) {
                this.repayment.destroy();
            }

            try {
                boolean hasInterface = false;
                // getInterfaces returns only the interfaces declared directly on the runtime
                // class, so an interface inherited through a superclass is missed and the
                // class-name check below decides instead. The match is on simple name only, in any
                // package.
                for(Class it: repayment.getClass().getInterfaces()){
                    if("IRepayment".equals(it.getSimpleName())){
                        hasInterface = true;
                        break;
                    }
                }

                if(hasInterface){
                    LogUtils.d(TAG, "register v3 by interface");
                    this.repayment = new RepaymentV3(repayment);
                    return;
                }
            }
            catch (Exception e){
                LogUtils.e(TAG ,e.getMessage());
            }
            // Fallback when no matching interface is found or the reflection throws: an object
            // whose class is simply named Repayment is wrapped, while one named PaymentImpl is
            // only logged.
            if (repayment.getClass().getSimpleName().equals("Repayment")) {
                LogUtils.d(TAG, "register v3");
                this.repayment = new RepaymentV3(repayment);
            } else {
                LogUtils.e(TAG, "the current repayment is error,the classname is " + repayment
                        .getClass().getSimpleName());
            }
        }
    }
}
