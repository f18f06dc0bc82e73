package capy.cduels.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the arenas of arenas.yml. Like kits, arenas are keyed by lower-cased name so lookups
 * ignore case while each arena keeps its own spelling; every change is saved at once.
 */
public class ArenaManager {
    private final JavaPlugin plugin;
    private final File file;
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
        load();
    }

    /**
     * Rebuilds the map from disk; a missing file or "arenas" section leaves no arenas.
     */
    public void load() {
        // Cleared first, so an arena deleted from the file is gone after a reload too.
        arenas.clear();
        YamlConfiguration config = new YamlConfiguration();
        // Paths are split on a space, which a command argument never holds, so an arena name with
        // dots stays one key.
        config.options().pathSeparator(' ');
        try {
            // A missing file is skipped and leaves the config empty; a read or parse error is
            // logged rather than thrown.
            if (file.isFile()) config.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            plugin.getLogger().severe("Failed to load arenas.yml: " + ex.getMessage());
        }
        ConfigurationSection root = config.getConfigurationSection("arenas");
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(key);
            if (sec == null) continue;
            // The key keeps its stored spelling; world is null if the entry has none.
            Arena arena = new Arena(key, sec.getString("world"));
            arena.setSpawnOne(sec.getLocation("spawn1"));
            arena.setSpawnTwo(sec.getLocation("spawn2"));
            // Lower-cased here and in every lookup, so "Pit" and "pit" are the same arena.
            arenas.put(key.toLowerCase(), arena);
        }
    }

    public void save() {
        // A new config each time, so the file holds exactly the arenas in the map and removed ones
        // disappear.
        YamlConfiguration config = new YamlConfiguration();
        // As in load, a name with dots stays one key.
        config.options().pathSeparator(' ');
        for (Arena arena : arenas.values()) {
            // Spaces because of the separator above, e.g. "arenas my.arena world" for an arena
            // named my.arena.
            String path = "arenas " + arena.getName();
            config.set(path + " world", arena.getWorldName());
            // Setting a null spawn leaves that key out of the file, and load reads it back as
            // null.
            config.set(path + " spawn1", arena.getSpawnOne());
            config.set(path + " spawn2", arena.getSpawnTwo());
        }
        try {
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save arenas.yml: " + ex.getMessage());
        }
    }

    public List<Arena> getArenas() {
        // A copy, so callers cannot add or remove arenas behind the manager's back.
        return new ArrayList<>(arenas.values());
    }

    public List<String> getArenaNames() {
        List<String> names = new ArrayList<>();
        // Names in their stored spelling and in insertion order, as kept by the LinkedHashMap.
        for (Arena arena : arenas.values()) names.add(arena.getName());
        return names;
    }

    public Arena getArena(String name) {
        return arenas.get(name.toLowerCase());
    }

    /**
     * A new arena has no spawns yet; an arena of the same name, in any case, is replaced.
     */
    public Arena createArena(String name, World world) {
        Arena arena = new Arena(name, world.getName());
        // The new arena keeps the spelling given here, even when it replaces one spelled
        // differently.
        arenas.put(name.toLowerCase(), arena);
        save();
        return arena;
    }

    public void updateSpawn(String name, int index, Location location) {
        Arena arena = getArena(name);
        // An unknown arena is ignored and nothing is saved.
        if (arena == null) return;
        // Index 1 sets spawn one and any other value sets spawn two. The location is cloned so
        // later changes to the caller's object do not move the spawn.
        if (index == 1) arena.setSpawnOne(location.clone());
        else arena.setSpawnTwo(location.clone());
        save();
    }

    public boolean removeArena(String name) {
        // Nothing is written when no arena had that name.
        if (arenas.remove(name.toLowerCase()) == null) return false;
        save();
        return true;
    }
}
