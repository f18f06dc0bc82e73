// Stand-in for the Bukkit API: a player's storage, armour and offhand (host.HostPlayerInventory implements it).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    void setHelmet(ItemStack item);

    void setChestplate(ItemStack item);

    void setLeggings(ItemStack item);

    void setBoots(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
