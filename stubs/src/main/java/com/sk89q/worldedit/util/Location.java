// Stand-in for WorldEdit: a position, here with its world by name.
package com.sk89q.worldedit.util;

public class Location {
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    /** Stand-in only: made by BukkitAdapter.adapt. */
    public Location(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in only. */
    public String getWorldName() { return worldName; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
