/*
 * Tags a kit selection inventory with the UUID of the player being challenged and the page shown,
 * so a click can be traced back to its target and the next page rebuilt. The inventory is attached
 * after construction through setInventory.
 */
package capy.cduels.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks a page of the kit menu that challenges the target player.
 */
public class KitSelectionHolder implements InventoryHolder {
    private final UUID targetId;
    private final int page;
    private Inventory inventory;

    public KitSelectionHolder(UUID targetId, int page) {
        this.targetId = targetId;
        this.page = page;
    }

    public UUID getTargetId() {
        return targetId;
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
