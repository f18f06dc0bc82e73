package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /duelaccept: the same as /duels accept.
 */
public class DuelAcceptCommand implements TabExecutor {
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelAcceptCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("cduels.command.duelaccept")) {
            messages.send(player, "no-permission");
            return true;
        }
        duelManager.acceptRequest(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
