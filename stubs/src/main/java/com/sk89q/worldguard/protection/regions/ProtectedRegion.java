// Stand-in for WorldGuard: a cuboid region of whole blocks in one world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int[] min;
    private final int[] max;

    /** Stand-in only: the two corners are included, by block. */
    public ProtectedRegion(String id, String world, double x1, double y1, double z1, double x2, double y2, double z2) {
        this.id = id;
        this.world = world;
        this.min = new int[] {block(Math.min(x1, x2)), block(Math.min(y1, y2)), block(Math.min(z1, z2))};
        this.max = new int[] {block(Math.max(x1, x2)), block(Math.max(y1, y2)), block(Math.max(z1, z2))};
    }

    public String getId() {
        return id;
    }

    /** Stand-in only. */
    public boolean contains(Location at) {
        int[] point = {block(at.getX()), block(at.getY()), block(at.getZ())};
        for (int i = 0; i < 3; i++) {
            if (point[i] < min[i] || point[i] > max[i]) return false;
        }
        // WorldGuard keeps regions per world; here the region checks the world itself.
        return world.equals(at.getWorldName());
    }

    private static int block(double value) {
        return (int) Math.floor(value);
    }
}
