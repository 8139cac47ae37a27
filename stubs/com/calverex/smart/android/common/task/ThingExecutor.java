package com.calverex.smart.android.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's task library: runs tasks on a background thread pool.
 */
public class ThingExecutor {

    private static final ThingExecutor INSTANCE = new ThingExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThingExecutor getInstance() {
        return INSTANCE;
    }

    public void executorBackupPolicy(Runnable task) {
        executor.execute(task);
    }
}
