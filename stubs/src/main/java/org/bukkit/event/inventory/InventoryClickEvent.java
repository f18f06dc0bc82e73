// Stand-in for the Bukkit API: a click, or an item placed from the cursor, in an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final Inventory top;
    private final int rawSlot;
    private final ItemStack current;
    private boolean cancelled;

    /** Stand-in only: top is the open menu; raw slots from its size on are the player's own. */
    public InventoryClickEvent(HumanEntity whoClicked, Inventory top, int rawSlot, ItemStack current) {
        this.whoClicked = whoClicked;
        this.top = top;
        this.rawSlot = rawSlot;
        this.current = current;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public Inventory getInventory() { return top; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
