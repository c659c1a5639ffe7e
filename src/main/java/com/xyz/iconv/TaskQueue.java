package com.xyz.iconv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background thread that runs the enqueued loads in order.
 */
public class TaskQueue {
    private static final TaskQueue instance = new TaskQueue();

    /**
     * One thread with an unbounded queue, so loads never overlap and they run in the order they
     * were enqueued.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static TaskQueue getInstance() {
        return instance;
    }

    public void enqueue(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops a task that has not started yet; one already running goes on.
     */
    public void remove(Runnable task) {
        // Needs the same Runnable object that was given to enqueue.
        executor.remove(task);
    }
}
