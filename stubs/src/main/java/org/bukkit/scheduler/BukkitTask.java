// Stand-in for the Bukkit API: a scheduled task (host.HostScheduler makes them).
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
