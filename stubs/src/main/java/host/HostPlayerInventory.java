// Stand-in server: a player's inventory of 41 slots: 0-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 offhand.
package host;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostPlayerInventory extends HostInventory implements PlayerInventory {
    private static final int BOOTS = 36;
    private static final int HELMET = 39;
    private static final int OFFHAND = 40;

    /** A player makes its inventory. */
    public HostPlayerInventory(InventoryHolder owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    /** Storage slots beyond the array are emptied. */
    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > 36) throw new IllegalArgumentException("Storage holds 36 items, not " + items.length);
        for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Boots, leggings, chestplate, helmet. */
    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), BOOTS, HELMET + 1);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) throw new IllegalArgumentException("Armour holds 4 items, not " + items.length);
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < items.length ? items[i] : null);
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
    @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    /** An air stack when the offhand is empty. */
    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFFHAND);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFFHAND, item);
    }

    @Override
    protected int addableSlots() {
        // Only storage slots take added items, but addItem here fills empty slots only, while
        // Bukkit first tops up matching partial stacks.
        return 36;
    }
}
