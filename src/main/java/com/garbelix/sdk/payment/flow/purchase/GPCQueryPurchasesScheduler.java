/*
 * Polls a payment client for purchases on a timer while the scheduler is running. start creates a
 * GPCTransactionQuerier and a java.util.Timer that runs QueryTask at once and then every interval;
 * each run asks the querier for transactions with this scheduler as callback, and onQueriedFinish
 * relays results to the listener only while running is set. reschedule swaps in a new timer with a
 * new period, and stop cancels the timer and destroys the querier. The running flag makes a second
 * start a no-op until stop is called.
 */
package com.garbelix.sdk.payment.flow.purchase;

import android.app.Activity;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.PaymentConfig;
import com.garbelix.sdk.payment.PaymentEventTracker;
import com.garbelix.sdk.payment.bean.GPCPaymentClientPurchase;
import com.garbelix.sdk.payment.bean.GPCPaymentInitParams;
import com.garbelix.util.LogUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPCQueryPurchasesScheduler implements GPCTransactionQuerier.GPCQueryTransactionListener {

    public static final String TAG = "QueryPurchasesSchedule";
    public PaymentConfig settings;
    public Timer timer;
    public TimerTask queryTask;
    public Activity activity;
    public GPCTransactionQuerier transactionQuerier;
    public GPCQueryPurchasesScheduleResultListener resultListener;
    /**
     * Set by start and cleared by stop; it blocks a double start and drops results that arrive
     * after stop.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    public final GPCPaymentInitParams initParams;
    public GPCSDKConstant.PaymentType paymentType;

    public GPCQueryPurchasesScheduler(Activity activity, GPCPaymentInitParams initParams, GPCSDKConstant.PaymentType paymentType) {
        settings = new PaymentConfig(activity);
        this.activity = activity;
        this.initParams = initParams;
        this.paymentType = paymentType;
    }

    /**
     * QueryTask reads the querier through this at each run, so it always uses the current field
     * value.
     */
    public static GPCTransactionQuerier getTransactionQuerier(GPCQueryPurchasesScheduler scheduler) {
        return scheduler.transactionQuerier;
    }

    public void start(GPCQueryPurchasesScheduleResultListener listener) {
        // compareAndSet lets only one caller through; a second start while running returns without
        // replacing the listener, querier or timer.
        if (!running.compareAndSet(false, true))
            return;
        // interval in seconds, 30 when not configured
        int interval = settings.getQueryPurchasesInterval();
        if (interval == 0) {
            interval = 30;
        }

        this.resultListener = listener;
        // A new querier is made on each start because stop destroys the previous one.
        transactionQuerier = new GPCTransactionQuerier(activity, initParams, paymentType);
        queryTask = new QueryTask();

        timer = new Timer();
        // A delay of 0 runs the first query at once; for example, the default interval of 30 gives
        // a period of 30000 ms.
        timer.schedule(queryTask, 0, interval * 1000);
        PaymentEventTracker.track("payment.timer.purchase.query.start", paymentType);
    }

    /**
     * Does nothing before start or after stop, since both leave the task or timer null. It does
     * not check or change running.
     */
    public void reschedule(int interval) {
        if (queryTask == null || timer == null)
            return;

        queryTask.cancel();
        timer.cancel();

        LogUtils.i(TAG, "retryInterval:" + interval);

        // A cancelled TimerTask cannot be scheduled again, so a fresh task and Timer are built;
        // the first run waits one full interval, e.g. 10000 ms for an interval of 10. Timer
        // rejects a period of zero or less, so interval must be positive.
        queryTask = new QueryTask();
        timer = new Timer();
        timer.schedule(queryTask, interval * 1000, interval * 1000);
    }

    public void stop() {
        // Cleared before cancelling, so a query already in flight is ignored by onQueriedFinish.
        running.set(false);
        if (queryTask != null) {
            queryTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }

        queryTask = null;
        timer = null;
        if (transactionQuerier != null) {
            transactionQuerier.destroy();
        }
        PaymentEventTracker.track("payment.timer.purchase.query.stop", paymentType);
    }

    public interface GPCQueryPurchasesScheduleResultListener {

        void onQueryPurchasesScheduleResult(GPCException e, List<GPCPaymentClientPurchase> purchaseRecords);
    }

    @Override
    public void onQueriedFinish(GPCException e, List<GPCPaymentClientPurchase> purchaseRecords) {
        if (resultListener != null && running.get()) {
            resultListener.onQueryPurchasesScheduleResult(e, purchaseRecords);
        }
    }

    public class QueryTask extends TimerTask {

        @Override
        public void run() {
            try {
                LogUtils.d(TAG, "QueryInventory");
                // Exceptions are caught so one failed query does not kill the Timer thread, which
                // would cancel all later runs.
                getTransactionQuerier(GPCQueryPurchasesScheduler.this).queryTransactions(GPCQueryPurchasesScheduler.this);
            } catch (Exception e) {
                LogUtils.d(TAG, "occur exception when QueryInventory!");
                LogUtils.e(TAG, "", e);
            }
        }
    }
}
