// Stand-in for the Bukkit API: a stack of one material with optional meta (display name, lore, data).
package org.bukkit.inventory;

import host.HostItemMeta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Without equals or hashCode, stacks compare by identity, unlike Bukkit, which compares type,
 * amount and meta.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new HostItemMeta() : meta.clone();
    }

    /** Stores a copy. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here, while Bukkit returns false for meta that does not fit the material.
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Type, amount when not 1, display name and lore when set. */
    public Map<String, Object> serialize() {
        // Bukkit nests the meta under its own key instead.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) map.put("name", meta.getDisplayName());
        if (meta != null && meta.hasLore()) map.put("lore", meta.getLore());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(args.get("type"))),
                args.get("amount") instanceof Number number ? number.intValue() : 1);
        if (args.containsKey("name") || args.containsKey("lore")) {
            ItemMeta itemMeta = item.getItemMeta();
            if (args.get("name") != null) itemMeta.setDisplayName(String.valueOf(args.get("name")));
            if (args.get("lore") instanceof List<?> lore) itemMeta.setLore(lore.stream().map(String::valueOf).toList());
            item.setItemMeta(itemMeta);
        }
        return item;
    }
}
