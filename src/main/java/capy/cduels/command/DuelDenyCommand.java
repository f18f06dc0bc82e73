/*
 * Keeps the accept command's checks unchanged, but swaps in the cduels.command.dueldeny node and
 * DuelManager.denyRequest as the action.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

/**
 * /dueldeny: the same as /duels deny.
 */
public class DuelDenyCommand extends DuelAcceptCommand {
    public DuelDenyCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        super(messages, "cduels.command.dueldeny", duelManager::denyRequest);
    }
}
