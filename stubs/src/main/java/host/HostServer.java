// Stand-in server: holds players, worlds, commands, permissions and the host output.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HostServer implements Server {
    /** A world is known by its name. */
    private record NamedWorld(String name) implements World {
        @Override public String getName() { return name; }
    }

    private final List<String> output = new ArrayList<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final HostPluginManager pluginManager;
    private final HostScheduler scheduler;
    private final ConsoleCommandSender console = new HostConsole(this);
    private final Logger logger;

    /** A server where the named other plug-ins count as enabled. */
    public HostServer(Collection<String> otherPlugins) {
        this.pluginManager = new HostPluginManager(this, otherPlugins);
        this.scheduler = new HostScheduler();
        this.logger = lineLogger("Server");
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public HostPluginManager getPluginManager() { return pluginManager; }
    @Override public HostScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public synchronized Player getPlayerExact(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, so later joins and leaves do not show in it, unlike a real server,
        // which gives a live unmodifiable view.
        return List.copyOf(players.values());
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        String name = knownNames.get(id);
        return () -> name;
    }

    /** Every world a name asks for exists; it is made on first use. */
    @Override
    public synchronized World getWorld(String name) {
        // Unlike Bukkit, which gives null for a world that is not loaded, this never gives null.
        return worlds.computeIfAbsent(name, NamedWorld::new);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Bad inventory size " + size);
        return new HostInventory(holder, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.trim().split("\\s+");
        String label = parts[0];
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        // Always prefixed with [Server], whoever sends it, whereas the game's own say command puts
        // the sender's name there.
        if (label.equalsIgnoreCase("say") && args.length > 0) {
            String text = "[Server] " + String.join(" ", args);
            getOnlinePlayers().forEach(player -> player.sendMessage(text));
            console.sendMessage(text);
            return true;
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        try {
            return command.execute(sender, label, args);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", ex);
            ex.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ---- Below: used by the host and by other stand-in classes. ----

    /** Prints one line of host output and keeps it. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** A logger whose records print as one line: [prefix] LEVEL: message (exception). */
    public Logger lineLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown().toString().replaceAll("\\s*\\R\\s*", " ") + ")";
                print("[" + prefix + "] " + level + new SimpleFormatter().formatMessage(record) + thrown);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    public synchronized void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player.getUniqueId(), player);
    }

    /** Registers a plug-in command under its name and aliases, lower-cased. */
    public void registerCommand(PluginCommand command) {
        for (String alias : command.getAliases()) commands.put(alias.toLowerCase(), command);
        commands.put(command.getName().toLowerCase(), command);
    }

    /** A permission's default from plugin.yml: true, false, op or not op. */
    public void declarePermission(String name, String defaultValue) {
        permissionDefaults.put(name.toLowerCase(), defaultValue.toLowerCase());
    }

    /** By the declared default; an undeclared permission is held by operators only. */
    public boolean hasPermission(boolean op, String permission) {
        String value = permissionDefaults.get(permission.toLowerCase());
        if (value == null) return op;
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }
}
