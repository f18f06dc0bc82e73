// Stand-in server: an inventory of a fixed number of item slots; empty slots hold null.
package host;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class HostInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    /** Made by Bukkit.createInventory or by a player. */
    public HostInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** The title the menu was made with. */
    public String getTitle() { return title; }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Stores a copy; null or air empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void clear() {
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    /** Each item goes into the first empty slot; what does not fit is returned by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = -1;
            // Unlike Bukkit, which first tops up matching stacks and splits by max stack size,
            // each item here fills one empty slot whole.
            for (int slot = 0; slot < addableSlots() && free < 0; slot++) {
                if (slots[slot] == null) free = slot;
            }
            if (free < 0) left.put(i, items[i]);
            else setItem(free, items[i]);
        }
        return left;
    }

    /** How many leading slots addItem may fill. */
    protected int addableSlots() {
        return slots.length;
    }
}
