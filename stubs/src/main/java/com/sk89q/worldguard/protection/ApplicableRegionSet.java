// Stand-in for WorldGuard: the regions that hold a point.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;
import java.util.List;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    /** Stand-in only: made by RegionQuery. */
    public ApplicableRegionSet(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }
}
