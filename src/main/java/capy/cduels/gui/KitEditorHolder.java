package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the kit editor of one kit.
 */
public class KitEditorHolder implements InventoryHolder {
    /**
     * Null until setInventory is called.
     */
    private Inventory inventory;

    /**
     * The kit's name is not kept: the editor session keeps the name.
     */
    public KitEditorHolder(String kitName) {
    }

    /**
     * getInventory returns whatever was set last, or null if nothing was set.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
