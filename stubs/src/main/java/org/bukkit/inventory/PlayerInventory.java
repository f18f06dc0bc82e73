// Stand-in for the Bukkit API: 41 slots: 0-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 offhand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private static final int BOOTS = 36;
    private static final int HELMET = 39;
    private static final int OFFHAND = 40;

    /** Stand-in only: a player makes its inventory. */
    public PlayerInventory(InventoryHolder owner) {
        super(owner, 41, "Inventory");
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    /** Storage slots beyond the array are emptied. */
    public void setStorageContents(ItemStack[] items) {
        if (items.length > 36) throw new IllegalArgumentException("Storage holds 36 items, not " + items.length);
        for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), BOOTS, HELMET + 1);
    }

    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) throw new IllegalArgumentException("Armour holds 4 items, not " + items.length);
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < items.length ? items[i] : null);
    }

    public ItemStack getHelmet() { return getItem(HELMET); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getBoots() { return getItem(BOOTS); }
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    /** An air stack when the offhand is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFFHAND);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFFHAND, item);
    }

    @Override
    protected int addableSlots() {
        return 36;
    }
}
