// Stand-in for WorldGuard: the regions of every world.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionContainer {
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public RegionQuery createQuery() {
        return new RegionQuery(List.copyOf(regions));
    }

    /** Stand-in only: defines a region (one of the same id is replaced). */
    public void addRegion(ProtectedRegion region) {
        regions.removeIf(old -> old.getId().equalsIgnoreCase(region.getId()));
        regions.add(region);
    }
}
