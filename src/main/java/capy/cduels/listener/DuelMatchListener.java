package capy.cduels.listener;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands quits, deaths and damage of duelling players to the duel manager.
 */
public class DuelMatchListener implements Listener {
    private final CDuels plugin;
    private final DuelManager duelManager;

    public DuelMatchListener(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        duelManager.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        duelManager.handleDeath(event.getEntity());
    }

    /**
     * Hits between the two players of one duel are recorded first; then a hit that would kill a
     * duelling player is cancelled and ends the match when end-match-on-lethal-damage is on.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // Recorded before the lethal check, so a killing hit still counts toward the damage dealt
        // and taken.
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player attacker) {
            duelManager.recordCombatDamage(attacker.getUniqueId(), victim.getUniqueId(), event.getFinalDamage());
        }
        if (duelManager.isInDuel(victim.getUniqueId())
                && plugin.getConfig().getBoolean("behavior.end-match-on-lethal-damage", true)
                && victim.getHealth() - event.getFinalDamage() <= 0.0D) {
            // Cancelling keeps the player alive, so no death event follows and the match ends
            // through handleLethalDamage alone.
            event.setCancelled(true);
            duelManager.handleLethalDamage(victim);
        }
    }
}
