// Stand-in server: an online player; what the player receives is printed as host output.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HostPlayer implements Player {
    private final HostServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final HostPlayerInventory inventory = new HostPlayerInventory(this);
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20D;
    private int foodLevel = 20;
    private float saturation = 5F;
    private boolean invulnerable;
    private HostInventory openMenu;

    /** A player at world "world" (0.5, 64, 0.5); the UUID follows from the name. */
    public HostPlayer(HostServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = new Location(server.getWorld("world"), 0.5D, 64D, 0.5D);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public HostPlayerInventory getInventory() { return inventory; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public double getHealth() { return health; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    /**
     * Both do nothing here; Bukkit resends the inventory to the client and plays the sound for
     * this player.
     */
    @Override public void updateInventory() { }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { }

    @Override
    public void setHealth(double value) {
        // The upper bound is fixed at 20 here, whereas Bukkit checks against the player's current
        // maximum health.
        if (value < 0D || value > 20D) throw new IllegalArgumentException("Health must be between 0 and 20, not " + value);
        health = value;
    }

    /** A copy each call. */
    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        if (target == null) return false;
        // No PlayerTeleportEvent is fired here, so listeners cannot cancel or change the move as
        // they can in Bukkit.
        location = target.clone();
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) server.print(name + ": " + line);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " [title] " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle));
    }

    /** Closes the open menu first (with its close event), then opens and prints the new one. */
    @Override
    public InventoryView openInventory(Inventory menu) {
        // Unlike Bukkit, no InventoryOpenEvent is fired, so listeners cannot cancel the opening.
        closeInventory();
        openMenu = (HostInventory) menu;
        showMenu();
        return new InventoryView() { };
    }

    @Override
    public void closeInventory() {
        Inventory closing = openMenu;
        if (closing == null) return;
        openMenu = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
    }

    /** The open menu, or null. */
    public HostInventory getOpenMenu() {
        return openMenu;
    }

    /** Prints the open menu, its title and non-empty slots, and returns the lines. */
    public String showMenu() {
        List<String> lines = new ArrayList<>();
        if (openMenu == null) {
            lines.add(name + " [menu] none");
        } else {
            lines.add(name + " [menu] " + ChatColor.stripColor(openMenu.getTitle()));
            ItemStack[] slots = openMenu.getContents();
            for (int start = 0; start < slots.length; start++) {
                String text = describe(slots[start]);
                if (text == null) continue;
                int end = start;
                while (end + 1 < slots.length && text.equals(describe(slots[end + 1]))) end++;
                lines.add(name + "   " + (end > start ? start + "-" + end : String.valueOf(start)) + ": " + text);
                start = end;
            }
        }
        lines.forEach(server::print);
        return String.join("\n", lines);
    }

    private static String describe(ItemStack item) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        return item.getType() + (item.getAmount() > 1 ? " x" + item.getAmount() : "")
                + (meta != null && meta.hasDisplayName() ? " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"" : "");
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
