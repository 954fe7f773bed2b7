package com.garbelix.operations.migrate.service.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool that runs the operations SDK's network work off the caller's thread.
 */
public class NetworkExcutor {

    /**
     * A cached pool grows with demand and reclaims idle threads. Threads are named
     * "OPS-Network-1", "OPS-Network-2" and so on.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "OPS-Network-" + count.getAndIncrement());
            // Daemon threads, so that pending network work never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * This class has no instances; use instance().
     */
    private NetworkExcutor() {
    }

    public static ExecutorService instance() {
        return EXECUTOR;
    }
}
