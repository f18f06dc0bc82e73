/*
 * Checks that the sender is a player holding the stored permission node, then hands that player to
 * a stored action; every path returns true, so the server never prints the command's usage text.
 * The public constructor wires the accept node to DuelManager.acceptRequest, while the protected
 * one lets a subclass pass another node and action. Arguments are ignored, and tab completion
 * offers nothing.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /duelaccept: the same as /duels accept. /dueldeny shares it with its own node and action.
 */
public class DuelAcceptCommand implements TabExecutor {
    private final MessageService messages;
    private final String permission;
    private final Consumer<Player> action;

    public DuelAcceptCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        // The plugin argument is not used here.
        this(messages, "cduels.command.duelaccept", duelManager::acceptRequest);
    }

    protected DuelAcceptCommand(MessageService messages, String permission, Consumer<Player> action) {
        this.messages = messages;
        this.permission = permission;
        this.action = action;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // The node is a field rather than a literal, so the deny subclass gets its own check.
        if (!player.hasPermission(permission)) {
            messages.send(player, "no-permission");
            return true;
        }
        action.accept(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
