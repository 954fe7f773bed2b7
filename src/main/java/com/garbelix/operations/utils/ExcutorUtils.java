/*
 * Runs tasks on one shared pool of at most two threads, falling back to the caller's thread when
 * the pool refuses a task.
 */
package com.garbelix.operations.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The operations SDK's small shared pool (one thread, a second when 128 tasks wait).
 */
public class ExcutorUtils {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 2;
    /**
     * The second thread ends after one idle second; the first stays.
     */
    private static final int KEEP_ALIVE = 1;
    /**
     * With a bounded queue the second thread starts only when the queue is full: task 1 starts
     * thread 1, tasks 2 to 129 wait, task 130 starts thread 2, and task 131 is refused while all
     * still run.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "OPS Thread #" + mCount.getAndIncrement());
        }
    };
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * A task the pool rejects (it is full) runs on the caller's thread.
     */
    public static void execute(final Runnable runnable) {
        try {
            THREAD_POOL_EXECUTOR.execute(runnable);
        } catch (Exception e) {
            runnable.run();
        }
    }
}
