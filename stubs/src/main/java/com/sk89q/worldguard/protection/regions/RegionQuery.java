// Stand-in for WorldGuard: answers which regions hold a point.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import java.util.List;

public class RegionQuery {
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        return regions.stream().filter(region -> region.contains(location)).toList()::iterator;
    }
}
