/*
 * Tags an inventory as one page of the arenas-and-kits overview, holding a fixed page number;
 * getInventory returns null until setInventory attaches the inventory.
 */
package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a page of the arenas-and-kits overview.
 */
public class OverviewMenuHolder implements InventoryHolder {
    private final int page;
    private Inventory inventory;

    public OverviewMenuHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
