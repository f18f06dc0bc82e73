package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the read-only view of a requested kit.
 */
public class KitViewerHolder implements InventoryHolder {
    private Inventory inventory;

    /**
     * The kit's name is not kept: no click needs the name.
     */
    public KitViewerHolder(String kitName) {
    }

    /**
     * Set once the inventory built with this holder exists; until then getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
