package capy.cduels.data;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.Location;
import org.bukkit.plugin.PluginManager;

/**
 * WorldGuard is optional; isInsideRegion touches its classes, so callers check isEnabled first.
 */
public final class WorldGuardSupport {
    /**
     * Only static helpers; never instantiated.
     */
    private WorldGuardSupport() {
    }

    public static boolean isEnabled(PluginManager pluginManager) {
        return pluginManager.isPluginEnabled("WorldGuard");
    }

    /**
     * Region ids are matched ignoring case, as WorldGuard stores them lower-cased.
     */
    public static boolean isInsideRegion(Location location, String regionId) {
        // True if any region covering the location has the given id; a location inside no matching
        // region gives false.
        for (ProtectedRegion region : WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .getApplicableRegions(BukkitAdapter.adapt(location))) {
            if (region.getId().equalsIgnoreCase(regionId)) return true;
        }
        return false;
    }
}
