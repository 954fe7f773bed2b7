/*
 * Holds two shared static executors for background work: a pool of one to two threads behind a
 * 128-slot queue, and an unbounded cached pool. execute and executeCache submit tasks to them. If
 * submission throws, they run the task on the caller's thread instead.
 */
package com.garbelix.photoselector.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExcutorUtils {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 2;
    private static final int KEEP_ALIVE = 1;
    /**
     * With a core size of 1, a second thread starts only once all 128 queue slots are full. With
     * two threads busy and 128 tasks queued, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order; the counter is atomic because the
            // pool may create threads from different threads.
            return new Thread(r, "OPS Thread Image #" + mCount.getAndIncrement());
        }
    };
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    private static final Executor CACHE_POOL_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * 获取线程池
     */
    public static Executor instanceExecutor() {
        return ExcutorUtils.THREAD_POOL_EXECUTOR;
    }

    /**
     * 获取线程池
     */
    public static Executor instanceCacheExecutor() {
        return ExcutorUtils.CACHE_POOL_EXECUTOR;
    }

    /**
     * 执行任务
     */
    public static void executeCache(final Runnable runnable) {
        try {
            instanceCacheExecutor().execute(runnable);
        } catch (Exception e) {
            // The fallback runs the task synchronously, so a caller on the UI thread blocks for
            // the whole task.
            runnable.run();
        }
    }

    /**
     * 执行任务
     */
    public static void execute(final Runnable runnable) {
        try {
            instanceExecutor().execute(runnable);
        } catch (Exception e) {
            // Same fallback as executeCache: a rejected task runs inline on the calling thread.
            runnable.run();
        }
    }

}
