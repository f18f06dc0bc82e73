// Stand-in for WorldGuard: the entry point to its platform.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static WorldGuard instance = new WorldGuard();
    private final RegionContainer regions = new RegionContainer();
    private final WorldGuardPlatform platform = () -> regions;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    /** Stand-in only: a fresh instance without regions (a fresh server). */
    public static void reset() {
        instance = new WorldGuard();
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
