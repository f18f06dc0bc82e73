/*
 * Lets a player challenge another online player. Naming a kit sends the challenge at once; leaving
 * it out opens the kit selection menu for that target. The checks run in this order: the sender is
 * a player, holds cduels.command.duel, gave a name, the name matches an online player, and that
 * player is not the sender. The first check that fails sends its message and stops. Tab completion
 * suggests other online players' names for the first argument and kit names for the second.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.DuelKit;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /duel <player> [kit]: without a kit the kit menu opens for that target; with one the challenge
 * is sent at once.
 */
public class DuelCommand implements TabExecutor {
    private final DuelManager duelManager;
    private final KitManager kitManager;
    private final MessageService messages;

    public DuelCommand(CDuels plugin, DuelManager duelManager, KitManager kitManager, MessageService messages) {
        this.duelManager = duelManager;
        this.kitManager = kitManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("cduels.command.duel")) {
            messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            messages.send(player, "usage-duel");
            return true;
        }
        // getPlayerExact matches the whole name, not a prefix, so a partly typed name gives
        // player-not-found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            messages.send(player, "player-not-found");
            return true;
        }
        // Compared by UUID rather than by name, so the typed name's spelling does not matter here.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            messages.send(player, "self-duel");
            return true;
        }
        if (args.length >= 2) {
            DuelKit kit = kitManager.getKit(args[1]);
            // A known kit is passed on in its stored spelling, whatever case was typed. An unknown
            // name is passed through exactly as typed, leaving chooseKit to deal with it.
            duelManager.chooseKit(player, target.getUniqueId(), kit == null ? args[1] : kit.getName());
        } else {
            duelManager.openKitSelection(player, target);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            // Matching ignores case. The sender's own name is left out because self-duels are
            // refused above.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> !name.equals(sender.getName()) && name.toLowerCase().startsWith(input)).toList();
        }
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            return kitManager.getKitNames().stream().filter(name -> name.toLowerCase().startsWith(input)).toList();
        }
        return Collections.emptyList();
    }
}
