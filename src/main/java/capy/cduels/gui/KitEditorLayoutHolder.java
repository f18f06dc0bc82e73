package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the layout guide opened from the editor of one kit.
 */
public class KitEditorLayoutHolder implements InventoryHolder {
    private final String kitName;
    private Inventory inventory;

    public KitEditorLayoutHolder(String kitName) {
        this.kitName = kitName;
    }

    public String getKitName() {
        return kitName;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
