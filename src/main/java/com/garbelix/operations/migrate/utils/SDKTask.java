/*
 * Runs caller-supplied work on one of two shared background thread pools and reports each outcome
 * through a listener; a third method posts a Runnable to the main thread. Both public run methods
 * go through excute. It wraps the task so that a return value arrives as
 * GPCException.noneException() with the result, and a thrown exception arrives as ERROR_TASK with
 * null. If the pool refuses the job, the listener gets ERROR_EXECUTOR instead. The pools, thread
 * factories and main Handler are static, so every instance shares them.
 */
package com.garbelix.operations.migrate.utils;

import android.os.Handler;
import android.os.Looper;

import com.garbelix.operations.migrate.error.GPCException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SDKTask {

    public static final String ERROR_TASK = "10001";
    public static final String ERROR_EXECUTOR = "10002";
    private static final String TAG = "SDKTask";
    /**
     * Pool sizes scale with the processor count: with 4 processors the core size is 5 and the
     * maximum is 9, and threads above core exit after KEEP_ALIVE seconds idle.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * A ThreadPoolExecutor starts threads beyond core only when its queue is full, so this
     * practically unbounded queue keeps the time-consuming pool at CORE_POOL_SIZE threads and lets
     * work wait instead.
     */
    private static final BlockingQueue<Runnable> sSinglePoolWorkQueue = new LinkedBlockingQueue<>(
            Integer.MAX_VALUE);
    /**
     * With only 10 slots, bursts grow this pool toward MAXIMUM_POOL_SIZE. With 4 processors, 9
     * running and 10 queued jobs fit, and execute rejects the 20th.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(10);
    protected static Handler sMainHandler = new Handler(Looper.getMainLooper());
    //普通消耗時間較長的工作，請優先使用TimeConsuming來排程
    private static final ThreadFactory sSinglePoolThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Log.d(TAG, "TimeConsumingTask newThread");
            return new Thread(r, "TimeConsumingTask #" + mCount.getAndIncrement());
        }
    };
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Log.d(TAG, "FrequentlyTask newThread");
            return new Thread(r, "FrequentlyTask #" + mCount.getAndIncrement());
        }
    };
    //耗時較長的工作使用此選項，佇列不限長度
    private static final Executor SINGLE_INSTANCE_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sSinglePoolWorkQueue, sSinglePoolThreadFactory);
    //瞬間或短時間事件推薦使用此選項
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);

    /**
     * Task outcomes reach onResult on a pool thread, but ERROR_EXECUTOR reaches it on the calling
     * thread. If onResult itself throws after a success, the inner catch calls it a second time
     * with ERROR_TASK.
     */
    private <R> void excute(Executor executor, final SDKTaskRunnable<R> task, final SDKTaskResultListener<R> resultListener) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    R result;
                    try {
                        result = task.run();
                        if (resultListener != null) {
                            resultListener.onResult(GPCException.noneException(), result);
                        }
                    } catch (java.lang.Exception e) {
                        Log.e(TAG, "", e);
                        if (resultListener != null) {
                            resultListener.onResult(GPCException.exception(ERROR_TASK), null);
                        }
                    }
                }
            });
        } catch (java.lang.Exception e) {
            Log.e(TAG, "", e);
            if (resultListener != null) {
                resultListener.onResult(GPCException.exception(ERROR_EXECUTOR), null);
            }
        }
    }

    /**
     * 短時間可以完成的任務，在背景執行緒執行
     */
    public <R> void excuteForFrequently(final SDKTaskRunnable<R> task, final SDKTaskResultListener<R> resultListener) {
        excute(THREAD_POOL_EXECUTOR, task, resultListener);
    }

    /**
     * 耗時較長的任務，在背景執行緒執行
     */
    public <R> void excuteForTimeConsuming(final SDKTaskRunnable<R> task, final SDKTaskResultListener<R> resultListener) {
        excute(SINGLE_INSTANCE_EXECUTOR, task, resultListener);
    }

    /**
     * Task results reach listeners on pool threads, so a listener uses this to hand work back to
     * the main Looper.
     */
    public void excuteInMainLooper(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public interface SDKTaskResultListener<R> {
        void onResult(GPCException gpcException, R result);
    }

    public interface SDKTaskRunnable<R> {
        R run() throws java.lang.Exception;
    }
}
