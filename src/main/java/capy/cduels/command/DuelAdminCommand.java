/*
 * Handles the admin command. It first rejects non-players, then checks for either of two
 * permissions. It then dispatches on the first argument to arena creation, listing, spawn editing
 * and removal, the kit editor, kit removal, reload, or the settings menu. Any missing or malformed
 * argument falls back to the usage message, and onCommand returns true on every path, so Bukkit
 * never prints the plugin.yml usage text. Tab completion offers the same subcommands and argument
 * positions.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.Arena;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class DuelAdminCommand implements TabExecutor {
    private final CDuels plugin;
    private final ArenaManager arenaManager;
    private final KitManager kitManager;
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelAdminCommand(CDuels plugin, ArenaManager arenaManager, KitManager kitManager, DuelManager duelManager, MessageService messages) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.kitManager = kitManager;
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders are refused because the subcommands use the sender's world, location, or
        // inventory menus.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // Either permission grants access. Reload additionally checks cduels.admin.reload on its
        // own below.
        if (!player.hasPermission("cduels.admin") && !player.hasPermission("cduels.command.dueladmin")) {
            messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) { messages.send(player, "usage-dueladmin"); return true; }

        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 2) { messages.send(player, "usage-dueladmin"); return true; }
                arenaManager.createArena(args[1], player.getWorld());
                messages.send(player, "arena-created", "%arena%", args[1]);
            }
            case "list" -> {
                messages.send(player, "arena-list-header");
                // The header is sent before the empty check, so with no arenas the player sees the
                // header followed by the no-arenas message.
                if (arenaManager.getArenas().isEmpty()) { messages.send(player, "no-arenas"); return true; }
                for (Arena arena : arenaManager.getArenas()) {
                    // Lines are sent as raw text rather than through MessageService keys, so they
                    // are not configurable in messages.yml.
                    player.sendMessage(" - " + arena.getName() + " [" + (arena.isReady() ? "ready" : "incomplete") + "]");
                }
            }
            case "edit" -> {
                // /dueladmin edit <arena> playerspawn <1|2>
                if (args.length < 4) { messages.send(player, "usage-dueladmin"); return true; }
                // From here on, the name stored on the arena is used rather than the typed
                // argument, for both the spawn update and the reply.
                Arena arena = arenaManager.getArena(args[1]);
                if (arena == null) { messages.send(player, "arena-not-found"); return true; }
                if (!"playerspawn".equalsIgnoreCase(args[2])) { messages.send(player, "usage-dueladmin"); return true; }
                int spawnIndex;
                // For example, "edit arena1 playerspawn two" fails parsing and "playerspawn 3"
                // fails the next check; both show usage.
                try { spawnIndex = Integer.parseInt(args[3]); } catch (NumberFormatException ex) { messages.send(player, "usage-dueladmin"); return true; }
                if (spawnIndex != 1 && spawnIndex != 2) { messages.send(player, "usage-dueladmin"); return true; }
                // The spawn is the player's exact current location, including the direction they
                // are facing.
                Location location = player.getLocation();
                arenaManager.updateSpawn(arena.getName(), spawnIndex, location);
                messages.send(player, "arena-updated", "%arena%", arena.getName(), "%spawn%", String.valueOf(spawnIndex));
            }
            case "remove" -> {
                if (args.length < 2) { messages.send(player, "usage-dueladmin"); return true; }
                // The success message echoes the name as typed, not as stored.
                if (arenaManager.removeArena(args[1])) messages.send(player, "arena-removed", "%arena%", args[1]);
                else messages.send(player, "arena-not-found");
            }
            case "kitcreate" -> {
                if (args.length < 2) { messages.send(player, "usage-dueladmin"); return true; }
                // On false this branch sends nothing, unlike kitedit, which reports kit-not-found.
                if (kitManager.openCreateEditor(player, args[1])) {
                    messages.send(player, "kit-editor-layout-hint");
                }
            }
            case "kitedit" -> {
                if (args.length < 2) { messages.send(player, "usage-dueladmin"); return true; }
                if (kitManager.openEditEditor(player, args[1])) {
                    messages.send(player, "kit-editor-layout-hint");
                } else {
                    messages.send(player, "kit-not-found");
                }
            }
            case "kitremove" -> {
                if (args.length < 2) { messages.send(player, "usage-dueladmin"); return true; }
                if (kitManager.removeKit(args[1])) {
                    messages.send(player, "kit-removed", "%kit%", args[1]);
                } else {
                    messages.send(player, "kit-not-found");
                }
            }
            case "reload" -> {
                if (!player.hasPermission("cduels.admin.reload")) { messages.send(player, "no-permission"); return true; }
                // Reload refreshes the config, messages, arenas and kits in that order. It does
                // not re-read menus, stats or the leaderboard flag, which is why the restart note
                // follows.
                plugin.reloadConfig();
                messages.reload();
                arenaManager.load();
                kitManager.load();
                messages.send(player, "reloaded");
                messages.send(player, "restart-required-settings-note");
            }
            case "settings" -> duelManager.openSettingsMenu(player);
            default -> messages.send(player, "unknown-command");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            // Suggestions are matched by prefix against the lowercased input, so "KI" suggests
            // kitcreate, kitedit and kitremove.
            return List.of("create", "list", "edit", "remove", "kitcreate", "kitedit", "kitremove", "reload", "settings")
                    .stream().filter(value -> value.startsWith(input)).toList();
        }
        if (args.length == 2 && ("edit".equalsIgnoreCase(args[0]) || "remove".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            // Both sides are lowercased, so arena names keep their stored case in suggestions but
            // match regardless of case.
            return arenaManager.getArenaNames().stream().filter(value -> value.toLowerCase().startsWith(input)).toList();
        }
        if (args.length == 2 && ("kitedit".equalsIgnoreCase(args[0]) || "kitremove".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            return kitManager.getKitNames().stream().filter(value -> value.toLowerCase().startsWith(input)).toList();
        }
        // The third and fourth positions return fixed lists without prefix filtering.
        if (args.length == 3 && "edit".equalsIgnoreCase(args[0])) {
            return List.of("playerspawn");
        }
        if (args.length == 4 && "edit".equalsIgnoreCase(args[0])) {
            return List.of("1", "2");
        }
        return Collections.emptyList();
    }
}
