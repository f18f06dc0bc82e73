// Stand-in for the Bukkit API: tasks run on ticks the host advances; asynchronous tasks on daemon threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Future<?>> pendingAsync = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask handle = new BukkitTask(nextId++, plugin, task, currentTick, -1L);
        pendingAsync.add(async.submit(() -> {
            if (!handle.isCancelled()) run(handle);
        }));
        return handle;
    }

    /** Cancels every task of the plug-in. */
    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Stand-in only: advances one tick and runs, on this thread, the tasks due by then. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (!task.done && !task.isCancelled() && task.nextTick <= currentTick) due.add(task);
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0) task.nextTick += task.period;
            else task.done = true;
            run(task);
        }
        synchronized (this) {
            tasks.removeIf(task -> task.done || task.isCancelled());
        }
    }

    /** Stand-in only: waits until no asynchronous task is pending (each at most a minute). */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> waiting;
            synchronized (this) {
                waiting = new ArrayList<>(pendingAsync);
                pendingAsync.clear();
            }
            if (waiting.isEmpty()) return;
            for (Future<?> future : waiting) {
                try {
                    future.get(1, TimeUnit.MINUTES);
                } catch (Exception ex) {
                    throw new IllegalStateException("Asynchronous task did not finish", ex);
                }
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", ex);
            ex.printStackTrace();
        }
    }
}
