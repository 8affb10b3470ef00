/*
 * Shared executor that the image view's background loads are submitted to.
 */
package com.norvabex.sspsdk.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads on a small pool of background daemon threads.
 */
public final class TaskExecutor {
    public static final TaskExecutor instance = new TaskExecutor();

    /**
     * At most three tasks run at once, and the rest wait in an unbounded queue. The daemon threads
     * don't keep the JVM alive, and all of them share one name.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "ssp-image-loader");
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
