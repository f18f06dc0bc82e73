// Stand-in for the Bukkit API: an item's display name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }

    /** Empty text when no name is set. */
    public String getDisplayName() { return displayName == null ? "" : displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    /** A copy, or null when no lore is set. */
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
