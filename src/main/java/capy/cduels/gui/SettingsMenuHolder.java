/*
 * Tags the settings menu's inventory and holds nothing else; getInventory returns null until
 * setInventory has been called.
 */
package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the settings menu.
 */
public class SettingsMenuHolder implements InventoryHolder {
    private Inventory inventory;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
