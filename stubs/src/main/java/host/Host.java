// Stand-in server host: loads the plug-in as a server does and acts out what players do; tests drive it.
package host;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Host {
    private final File dataFolder;
    private final HostServer server;
    private JavaPlugin plugin;

    /** A fresh server (set into Bukkit) where the named other plug-ins count as enabled. */
    public Host(File dataFolder, String... otherPlugins) {
        this.dataFolder = dataFolder;
        this.server = new HostServer(List.of(otherPlugins));
        Bukkit.setServer(server);
        PlaceholderAPI.reset();
        WorldGuard.reset();
    }

    /** Reads plugin.yml from the class path, makes the main class, registers its commands and permissions, enables it. */
    public JavaPlugin start() {
        PluginDescriptionFile description;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            description = new PluginDescriptionFile(in);
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | java.io.IOException ex) {
            throw new IllegalStateException("Cannot load the plug-in: " + ex, ex);
        }
        plugin.init(server, dataFolder, description);
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = settings.get("aliases");
            if (aliases != null) command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(aliases.toString()));
            if (settings.get("usage") != null) command.setUsage(settings.get("usage").toString());
            server.registerCommand(command);
        });
        description.getPermissionSettings().forEach((name, settings) -> server.declarePermission(name, String.valueOf(settings.getOrDefault("default", "op"))));
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Disables the plug-in (onDisable) and cancels its tasks. */
    public void stop() {
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
    }

    public HostPlayer join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        HostPlayer player = new HostPlayer(server, name, op);
        server.addPlayer(player);
        server.print(name + " [join]");
        return player;
    }

    public boolean command(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line);
    }

    /** Suggestions for the last argument (a trailing space means an empty one); also printed. */
    public List<String> tab(Player player, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        PluginCommand command = space < 0 ? null : server.getPluginCommand(text.substring(0, space));
        List<String> result = command == null ? List.of() : command.tabComplete(player, text.substring(0, space), text.substring(space + 1).split(" ", -1));
        server.print(player.getName() + " [tab] " + String.join(", ", result));
        return result;
    }

    /** Fires AsyncPlayerChatEvent on another thread and waits; if not cancelled every player gets the line. */
    public void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        Thread thread = new Thread(() -> call(event), "stand-in chat");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        if (!event.isCancelled()) {
            // The event's recipients and format are not used here: every online player gets
            // "<name> message", while Bukkit formats the line with getFormat and sends it only to
            // getRecipients.
            server.getOnlinePlayers().forEach(each -> each.sendMessage("<" + player.getName() + "> " + event.getMessage()));
        }
    }

    /** A click on a raw slot of the open menu; if not cancelled the item moves to the other inventory. */
    public void click(Player player, int rawSlot) {
        Inventory top = menuOf(player);
        ItemStack current = itemAt(player, top, rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(player, top, rawSlot, current);
        call(event);
        if (event.isCancelled() || current == null) return;
        setAt(player, top, rawSlot, null);
        // Every uncancelled click acts like a shift-click and moves the item straight into the
        // other inventory, while on a server a plain click picks the item up onto the cursor.
        Inventory target = rawSlot < top.getSize() ? player.getInventory() : top;
        target.addItem(current).values().forEach(left -> setAt(player, top, rawSlot, left));
    }

    /** The player places an item from the cursor into a raw slot; if not cancelled the slot gets it. */
    public void put(Player player, int rawSlot, Material material, int amount) {
        Inventory top = menuOf(player);
        // The item is made from nothing instead of coming off a cursor, and it overwrites whatever
        // the slot held, with no stacking or swap as a server would do.
        ItemStack item = new ItemStack(material, amount);
        InventoryClickEvent event = new InventoryClickEvent(player, top, rawSlot, itemAt(player, top, rawSlot));
        call(event);
        if (!event.isCancelled()) setAt(player, top, rawSlot, item);
    }

    public void close(Player player) {
        player.closeInventory();
    }

    public String menu(Player player) {
        return ((HostPlayer) player).showMenu();
    }

    public void teleport(Player player, String world, double x, double y, double z) {
        player.teleport(new Location(server.getWorld(world), x, y, z));
    }

    /** Damage, by a player or not; at 0 health the player dies and respawns in place at full health. */
    public void damage(Player attacker, Player victim, double amount) {
        if (victim.isInvulnerable()) {
            server.print(victim.getName() + " [health] " + victim.getHealth() + " (invulnerable)");
            return;
        }
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(victim, amount) : new EntityDamageByEntityEvent(attacker, victim, amount);
        call(event);
        if (event.isCancelled()) {
            server.print(victim.getName() + " [health] " + victim.getHealth() + " (damage cancelled)");
            return;
        }
        double health = Math.max(0D, victim.getHealth() - event.getFinalDamage());
        victim.setHealth(health);
        server.print(victim.getName() + " [health] " + health);
        if (health > 0D) return;
        call(new PlayerDeathEvent(victim));
        victim.setHealth(20D);
        victim.setFoodLevel(20);
        victim.setSaturation(5F);
        server.print(victim.getName() + " [respawn]");
    }

    /** PlayerQuitEvent while still online, the open menu closed, then the player is gone. */
    public void quit(Player player) {
        if (!player.isOnline()) throw new IllegalStateException(player.getName() + " is not online");
        call(new PlayerQuitEvent(player));
        player.closeInventory();
        server.removePlayer(player);
        server.print(player.getName() + " [quit]");
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.getScheduler().tick();
    }

    public String papi(Player player, String text) {
        String result = PlaceholderAPI.setPlaceholders(player, text);
        server.print(player.getName() + " [papi] " + result);
        return result;
    }

    public void region(String id, String world, double x1, double y1, double z1, double x2, double y2, double z2) {
        WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(new ProtectedRegion(id, world, x1, y1, z1, x2, y2, z2));
    }

    public void awaitAsync() {
        server.getScheduler().awaitAsync();
    }

    public List<String> output() {
        return server.output();
    }

    public Player player(String name) {
        return server.getPlayerExact(name);
    }

    public ConsoleCommandSender console() {
        return server.getConsoleSender();
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private static Inventory menuOf(Player player) {
        Inventory top = ((HostPlayer) player).getOpenMenu();
        if (top == null) throw new IllegalStateException(player.getName() + " has no open menu");
        return top;
    }

    /** Raw slots from the menu size on show the player's storage as a server does: 3 rows (9-35), then the hotbar (0-8). */
    private static int storageSlot(Inventory top, int rawSlot) {
        int index = rawSlot - top.getSize();
        if (rawSlot < 0 || index >= 36) throw new IllegalArgumentException("No raw slot " + rawSlot + " in this view");
        return index < 27 ? index + 9 : index - 27;
    }

    private static ItemStack itemAt(Player player, Inventory top, int rawSlot) {
        return rawSlot >= 0 && rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(storageSlot(top, rawSlot));
    }

    private static void setAt(Player player, Inventory top, int rawSlot, ItemStack item) {
        if (rawSlot >= 0 && rawSlot < top.getSize()) top.setItem(rawSlot, item);
        else player.getInventory().setItem(storageSlot(top, rawSlot), item);
    }
}
