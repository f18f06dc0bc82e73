/*
 * Holds a named copy of a player's loadout and moves it between a live player inventory, a 54-slot
 * editor grid and back. Every stack is cloned on the way in and again on the way out, so no caller
 * shares an ItemStack object with the kit. Air stacks are turned into null on every copy. In the
 * editor layout, slots 0–35 hold storage and slots 36–40 hold helmet, chestplate, leggings, boots
 * and offhand. fromEditor reads that same layout back, so the two methods must change together.
 */
package capy.cduels.data;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class DuelKit {
    private final String name;
    /**
     * Deep-cloned copy whose length is whatever array the constructor got, or 0 when it got null.
     */
    private final ItemStack[] storageContents;
    private final ItemStack helmet;
    private final ItemStack chestplate;
    private final ItemStack leggings;
    private final ItemStack boots;
    private final ItemStack offhand;

    /**
     * Clones each argument so that later edits to the caller's stacks or arrays cannot change the
     * kit.
     */
    public DuelKit(
            String name,
            ItemStack[] storageContents,
            ItemStack helmet,
            ItemStack chestplate,
            ItemStack leggings,
            ItemStack boots,
            ItemStack offhand
    ) {
        this.name = name;
        this.storageContents = cloneArray(storageContents);
        this.helmet = cloneItem(helmet);
        this.chestplate = cloneItem(chestplate);
        this.leggings = cloneItem(leggings);
        this.boots = cloneItem(boots);
        this.offhand = cloneItem(offhand);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a fresh deep copy on every call, so callers may change the result freely.
     */
    public ItemStack[] getStorageContents() {
        return cloneArray(this.storageContents);
    }

    /**
     * Replaces storage, armour and offhand outright; a null kit slot clears that slot on the
     * player. updateInventory pushes the change to the client.
     */
    public void apply(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.setStorageContents(getStorageContents());
        inventory.setHelmet(cloneItem(this.helmet));
        inventory.setChestplate(cloneItem(this.chestplate));
        inventory.setLeggings(cloneItem(this.leggings));
        inventory.setBoots(cloneItem(this.boots));
        inventory.setItemInOffHand(cloneItem(this.offhand));
        player.updateInventory();
    }

    /**
     * Slots 41–53 stay null. If storage is longer than 36, only the first 36 entries are copied;
     * if it is shorter, the remaining storage slots stay empty.
     */
    public ItemStack[] toEditorContents() {
        ItemStack[] gui = new ItemStack[54];
        System.arraycopy(getStorageContents(), 0, gui, 0, Math.min(this.storageContents.length, 36));
        gui[36] = cloneItem(this.helmet);
        gui[37] = cloneItem(this.chestplate);
        gui[38] = cloneItem(this.leggings);
        gui[39] = cloneItem(this.boots);
        gui[40] = cloneItem(this.offhand);
        return gui;
    }

    public static DuelKit fromPlayer(String name, Player player) {
        PlayerInventory inventory = player.getInventory();
        return new DuelKit(
                name,
                inventory.getStorageContents(),
                inventory.getHelmet(),
                inventory.getChestplate(),
                inventory.getLeggings(),
                inventory.getBoots(),
                inventory.getItemInOffHand()
        );
    }

    /**
     * A grid shorter than 41 slots still works. For a 27-slot grid, storage slots 27–35 and all
     * five equipment slots come out null.
     */
    public static DuelKit fromEditor(String name, ItemStack[] gui) {
        ItemStack[] storage = new ItemStack[36];
        System.arraycopy(gui, 0, storage, 0, Math.min(36, gui.length));
        return new DuelKit(
                name,
                storage,
                safe(gui, 36),
                safe(gui, 37),
                safe(gui, 38),
                safe(gui, 39),
                safe(gui, 40)
        );
    }

    /**
     * Returns a clone of the first non-empty storage stack, or a new diamond sword when storage
     * holds nothing.
     */
    public ItemStack getPreviewIcon() {
        for (ItemStack itemStack : this.storageContents) {
            if (itemStack != null && itemStack.getType() != Material.AIR) {
                return itemStack.clone();
            }
        }
        return new ItemStack(Material.DIAMOND_SWORD);
    }

    /**
     * Bounds check that lets fromEditor accept short grids without an index exception.
     */
    private static ItemStack safe(ItemStack[] source, int index) {
        return index < source.length ? cloneItem(source[index]) : null;
    }

    /**
     * A null source yields an empty array, never null.
     */
    private static ItemStack[] cloneArray(ItemStack[] source) {
        ItemStack[] out = new ItemStack[source == null ? 0 : source.length];
        if (source == null) {
            return out;
        }
        for (int i = 0; i < source.length; i++) {
            out[i] = cloneItem(source[i]);
        }
        return out;
    }

    /**
     * Air and null both become null, so empty slots look the same everywhere in the kit.
     */
    private static ItemStack cloneItem(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }
}
