// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextTick;
    boolean done;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable runnable, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
