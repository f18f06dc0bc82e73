// Stand-in for the Bukkit API: a world, known by its name (host.HostServer makes them).
package org.bukkit;

public interface World {
    String getName();
}
