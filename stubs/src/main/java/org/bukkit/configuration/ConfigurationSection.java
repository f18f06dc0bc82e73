// Stand-in for the Bukkit API: a configuration section read by dotted paths (host.HostSection implements it).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ItemStack getItemStack(String path);

    Location getLocation(String path);

    Set<String> getKeys(boolean deep);
}
