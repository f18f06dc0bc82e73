// Stand-in for the Bukkit API: a human entity, which holds a player inventory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    void closeInventory();
}
