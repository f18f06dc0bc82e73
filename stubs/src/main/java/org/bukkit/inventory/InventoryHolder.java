// Stand-in for the Bukkit API: what owns an inventory (project menus implement it).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
