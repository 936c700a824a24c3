package com.soldanor.client.android.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work (event sending, content requests) off the calling thread, one
 * task after another: a send that schedules the next one has finished before that one starts.
 */
public final class TaskExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TaskExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
