// Stand-in for the Bukkit API: a fixed number of item slots; empty slots hold null (host.HostInventory implements it).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    InventoryHolder getHolder();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void clear();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
