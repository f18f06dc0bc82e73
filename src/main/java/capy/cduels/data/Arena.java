package capy.cduels.data;

import org.bukkit.Location;

/**
 * A named arena in one world with two player spawns; it is ready once both spawns are set.
 */
public class Arena {
    private final String name;
    private final String worldName;
    /**
     * Both spawns are null until set; the setters keep the reference they are given.
     */
    private Location spawnOne;
    private Location spawnTwo;

    public Arena(String name, String worldName) {
        this.name = name;
        this.worldName = worldName;
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public Location getSpawnOne() {
        return spawnOne;
    }

    public Location getSpawnTwo() {
        return spawnTwo;
    }

    public void setSpawnOne(Location spawnOne) {
        this.spawnOne = spawnOne;
    }

    public void setSpawnTwo(Location spawnTwo) {
        this.spawnTwo = spawnTwo;
    }

    /**
     * A freshly created arena, or one loaded without spawn1 or spawn2, is not ready.
     */
    public boolean isReady() {
        return spawnOne != null && spawnTwo != null;
    }
}
