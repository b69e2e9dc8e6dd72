/*
 * Runs SDK background work on one shared pool for the whole process.
 */
package com.beltanex.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background pool, for network work that must not run on the main thread.
 */
public class TaskExecutor {

    /**
     * A cached pool starts a thread whenever none is idle and reuses idle ones, so tasks can run
     * at the same time and in no fixed order.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
