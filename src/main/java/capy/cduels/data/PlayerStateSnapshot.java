/*
 * Captures a player's location, game mode, inventory storage, armour, off-hand item, health, food
 * level and saturation when constructed, and writes them all back in restore. Items and the
 * location are cloned both when taken and when restored. As a result, later changes to the
 * player's inventory never reach the saved copy, and restoring leaves the saved arrays untouched.
 */
package capy.cduels.data;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * What startMatch changes on a player, taken before the match and put back at its end. Items are
 * cloned so the kit cannot alter the saved inventory.
 */
public class PlayerStateSnapshot {
    private final Location location;
    private final GameMode gameMode;
    private final ItemStack[] storage;
    private final ItemStack[] armor;
    private final ItemStack offhand;
    private final double health;
    private final int foodLevel;
    private final float saturation;

    public PlayerStateSnapshot(Player player) {
        PlayerInventory inventory = player.getInventory();
        this.location = player.getLocation().clone();
        this.gameMode = player.getGameMode();
        this.storage = cloneAll(inventory.getStorageContents());
        this.armor = cloneAll(inventory.getArmorContents());
        this.offhand = cloneItem(inventory.getItemInOffHand());
        this.health = player.getHealth();
        this.foodLevel = player.getFoodLevel();
        this.saturation = player.getSaturation();
    }

    public void restore(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.setStorageContents(cloneAll(storage));
        inventory.setArmorContents(cloneAll(armor));
        inventory.setItemInOffHand(cloneItem(offhand));
        // Sends the new contents to the client once all three inventory parts are set.
        player.updateInventory();
        player.teleport(location.clone());
        player.setGameMode(gameMode);
        player.setHealth(health);
        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
    }

    /**
     * Builds a new array of the same length, so each slot position lines up with the inventory's
     * own.
     */
    private static ItemStack[] cloneAll(ItemStack[] items) {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = cloneItem(items[i]);
        return out;
    }

    private static ItemStack cloneItem(ItemStack item) {
        // Empty slots come back from the inventory arrays as null, so null is kept rather than
        // cloned.
        return item == null ? null : item.clone();
    }
}
