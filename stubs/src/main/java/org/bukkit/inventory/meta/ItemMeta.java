// Stand-in for the Bukkit API: an item's display name, lore and persistent data (host.HostItemMeta implements it).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lines);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
