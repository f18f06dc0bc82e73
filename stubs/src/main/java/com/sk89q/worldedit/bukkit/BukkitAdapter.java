// Stand-in for WorldEdit: converts Bukkit values to WorldEdit ones.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static Location adapt(org.bukkit.Location location) {
        return new Location(location.getWorld() == null ? null : location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }
}
