/*
 * Polls the purchases on a Timer. start creates a TransactionQuerier and a QueryTask that runs at
 * once and then every configured interval, and each run sends its result back through
 * onQueriedFinish to the listener. The scheduled flag lets start run only once until stop is
 * called, and it also blocks results that arrive after stop. retry swaps in a new timer with a
 * given delay and period, but only while a timer from start is still held.
 */
package com.garbelix.tsh.pay.flow.purchase;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.ops.QueryIntervalConfig;
import com.garbelix.tsh.pay.bean.GPCPaymentClientPurchase;
import com.garbelix.tsh.pay.bean.PaymentType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class QueryPurchasesScheduler implements TransactionQuerier.GPCQueryTransactionListener {
    public static final String TAG = "QueryPurchasesSchedule";

    public Timer timer;
    public TimerTask timerTask;
    public TransactionQuerier querier;
    /**
     * Guards start and is cleared by stop, after which onQueriedFinish drops any results.
     */
    public AtomicBoolean scheduled = new AtomicBoolean(false);
    public QueryIntervalConfig intervalConfig;
    public Activity activity;
    public PaymentType paymentType;
    public GPCQueryPurchasesScheduleResultListener resultListener;

    public QueryPurchasesScheduler(Activity activity,PaymentType paymentType) {
        intervalConfig = new QueryIntervalConfig(activity);
        this.activity = activity;
        this.paymentType = paymentType;
    }

    /**
     * Starts polling the purchases; an interval of 0 falls back to 30 seconds.
     *
     * @param listener the callback that receives the queried purchases.
     */
    public void start(GPCQueryPurchasesScheduleResultListener listener) {
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }

        int interval = intervalConfig.getQueryInterval();
        if (interval == 0) {
            interval = 30;
        }
        this.resultListener = listener;
        querier = new TransactionQuerier(activity,paymentType);
        timerTask = new QueryTask();
        timer = new Timer();
        // The interval is in seconds, so 30 gives a period of 30000 ms, and the first run has no
        // delay.
        timer.schedule(timerTask, 0, interval * 1000);
    }

    /**
     * A cancelled Timer cannot be rescheduled, so a new Timer and task replace both; for
     * retryInterval 5 the first query runs after 5000 ms and then every 5000 ms. Does nothing
     * after stop, since stop nulls both.
     */
    public void retry(int retryInterval) {
        if (timerTask != null && timer != null) {
            timerTask.cancel();
            timer.cancel();
            LogUtils.i(TAG, "retryInterval:" + retryInterval);
            timerTask = new QueryTask();
            timer = new Timer();
            timer.schedule(timerTask, retryInterval * 1000, retryInterval * 1000);
        }
    }

    /**
     * Stops polling the purchases.
     */
    public void stop() {
        scheduled.set(false);
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }

        timerTask = null;
        timer = null;

        // querier is set only by start, so it is null when stop comes before start.
        if (querier != null) {
            querier.destroy();
        }
    }

    @Override
    public void onQueriedFinish(GPCException error, List<GPCPaymentClientPurchase> purchases) {
        // Results that arrive after stop, or before any listener is set, are dropped.
        if (resultListener != null && scheduled.get()) {
            resultListener.onQueryPurchasesScheduleResult(error, purchases);
        }
    }

    /**
     * Query task.
     */
    public class QueryTask extends TimerTask {

        public QueryTask() {
        }

        @Override
        public void run() {
            // Catching here keeps an exception from ending the Timer thread, which would stop all
            // later runs.
            try {
                LogUtils.d(TAG, "QueryInventory");
                // The scheduler itself is passed as the listener, so results go through
                // onQueriedFinish and its scheduled check.
                querier.queryPurchases(QueryPurchasesScheduler.this);
            } catch (Exception e) {
                LogUtils.d(TAG, "occur exception when QueryInventory!");
                LogUtils.e(TAG, "", e);
            }
        }
    }

    public interface GPCQueryPurchasesScheduleResultListener {
        void onQueryPurchasesScheduleResult(GPCException error, List<GPCPaymentClientPurchase> purchases);
    }
}
