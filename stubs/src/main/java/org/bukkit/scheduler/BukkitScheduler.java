/*
 * Stand-in for the Paper API's BukkitScheduler (Paper is not served here): an async task runs on a
 * background thread, and the stand-in server's stop waits for the tasks still running.
 */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Future<?>> running = new ConcurrentLinkedQueue<>();

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        running.add(threads.submit(task));
    }

    /** Waits until every task handed in so far has ended. */
    public void awaitTasks() throws InterruptedException, ExecutionException {
        for (Future<?> task; (task = running.poll()) != null; ) {
            task.get();
        }
    }
}
