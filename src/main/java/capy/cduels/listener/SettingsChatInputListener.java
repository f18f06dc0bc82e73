package capy.cduels.listener;

import capy.cduels.CDuels;
import capy.cduels.duel.DuelManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Takes the chat line of an admin who was asked for a settings value. Chat arrives off the main
 * thread, so the value is handled on the next tick.
 */
public class SettingsChatInputListener implements Listener {
    private final CDuels plugin;
    private final DuelManager duelManager;

    public SettingsChatInputListener(CDuels plugin, DuelManager duelManager) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!duelManager.isAwaitingSettingInput(player.getUniqueId())) return;
        // Cancelled so the typed value is not shown to other players as chat.
        event.setCancelled(true);
        String message = event.getMessage();
        // The value is handled on the main thread on the next tick, so a test or caller sees its
        // result only after one tick.
        Bukkit.getScheduler().runTask(plugin, () -> duelManager.handleSettingChatInput(player, message));
    }
}
