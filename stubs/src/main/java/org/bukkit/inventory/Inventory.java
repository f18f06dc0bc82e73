// Stand-in for the Bukkit API: a fixed number of item slots; empty slots hold null.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    /** Stand-in only: made by Bukkit.createInventory or by a player. */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }

    /** Stand-in only: the title the menu was made with. */
    public String getTitle() { return title; }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Stores a copy; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    /** Each item goes into the first empty slot; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = -1;
            for (int slot = 0; slot < addableSlots() && free < 0; slot++) {
                if (slots[slot] == null) free = slot;
            }
            if (free < 0) left.put(i, items[i]);
            else setItem(free, items[i]);
        }
        return left;
    }

    /** Stand-in only: how many leading slots addItem may fill. */
    protected int addableSlots() {
        return slots.length;
    }
}
