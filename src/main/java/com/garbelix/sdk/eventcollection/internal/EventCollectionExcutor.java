package com.garbelix.sdk.eventcollection.internal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The one worker thread of the event collection: packing, writing, submitting and purging run on
 * it one after another, in the order they were asked for.
 */
public final class EventCollectionExcutor {

    /**
     * There is a single thread, so its tasks never overlap, and fields touched only inside them
     * need no lock.
     */
    private static final ScheduledExecutorService INSTANCE = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "GPCEventCollection");
                    // As a daemon thread, it does not keep the process alive, and submits still
                    // scheduled when the process ends never run.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private EventCollectionExcutor() {
    }

    public static ScheduledExecutorService instance() {
        return INSTANCE;
    }
}
