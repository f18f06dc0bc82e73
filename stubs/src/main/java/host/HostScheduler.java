// Stand-in server: tasks run on ticks the host advances; asynchronous tasks on daemon threads.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostScheduler implements BukkitScheduler {
    /** A scheduled task: its next tick and its period (-1 to run once). */
    private static final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextTick;
        boolean done;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long nextTick, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> pendingAsync = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextId = 1;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 and repeats each tick; Bukkit turns only 0 into 1 and runs
        // a task with a negative period once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // This handle is kept outside the task list, so cancelTasks does not reach it; Bukkit's
        // cancelTasks cancels a plug-in's asynchronous tasks too.
        Task handle = new Task(nextId++, plugin, task, currentTick, -1L);
        pendingAsync.add(async.submit(() -> {
            if (!handle.isCancelled()) run(handle);
        }));
        return handle;
    }

    /** Cancels every task of the plug-in. */
    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
        tasks.removeIf(Task::isCancelled);
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs, on this thread, the tasks due by then. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (!task.done && !task.isCancelled() && task.nextTick <= currentTick) due.add(task);
            }
        }
        for (Task task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0) task.nextTick += task.period;
            else task.done = true;
            run(task);
        }
        synchronized (this) {
            tasks.removeIf(task -> task.done || task.isCancelled());
        }
    }

    /** Waits until no asynchronous task is pending (each at most a minute). */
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

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", ex);
            ex.printStackTrace();
        }
    }
}
