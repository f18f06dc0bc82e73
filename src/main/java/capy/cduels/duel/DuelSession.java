/*
 * Holds one match between two player UUIDs, together with the kit name, the arena and each
 * player's state snapshot, all fixed at creation. The only changing state is the two running
 * damage totals per player. recordDamage builds them up, and the getters read them back with zero
 * as the default, so a player who never hit or was never hit reads 0.0.
 */
package capy.cduels.duel;

import capy.cduels.data.Arena;
import capy.cduels.data.PlayerStateSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One running match: its two players, kit, arena, the snapshots to restore and the damage each
 * player has dealt and taken.
 */
public class DuelSession {
    private final UUID firstPlayer;
    private final UUID secondPlayer;
    private final String kitName;
    private final Arena arena;
    /**
     * The first snapshot belongs to firstPlayer and the second to secondPlayer; they are paired by
     * position only.
     */
    private final PlayerStateSnapshot firstSnapshot;
    private final PlayerStateSnapshot secondSnapshot;
    private final Map<UUID, Double> damageDealt = new HashMap<>();
    private final Map<UUID, Double> damageTaken = new HashMap<>();

    public DuelSession(UUID firstPlayer, UUID secondPlayer, String kitName, Arena arena, PlayerStateSnapshot firstSnapshot, PlayerStateSnapshot secondSnapshot) {
        this.firstPlayer = firstPlayer;
        this.secondPlayer = secondPlayer;
        this.kitName = kitName;
        this.arena = arena;
        this.firstSnapshot = firstSnapshot;
        this.secondSnapshot = secondSnapshot;
    }

    public UUID getFirstPlayer() {
        return firstPlayer;
    }

    public UUID getSecondPlayer() {
        return secondPlayer;
    }

    public String getKitName() {
        return kitName;
    }

    public Arena getArena() {
        return arena;
    }

    public PlayerStateSnapshot getFirstSnapshot() {
        return firstSnapshot;
    }

    public PlayerStateSnapshot getSecondSnapshot() {
        return secondSnapshot;
    }

    /**
     * The opponent of the given player, or null for someone outside this match.
     */
    public UUID other(UUID playerId) {
        if (firstPlayer.equals(playerId)) return secondPlayer;
        if (secondPlayer.equals(playerId)) return firstPlayer;
        return null;
    }

    public void recordDamage(UUID attackerId, UUID victimId, double damage) {
        // merge adds to any existing total, so hits of 4.0 and 2.5 by one attacker on the same
        // victim give 6.5 dealt and 6.5 taken. The UUIDs are not checked against the two players.
        damageDealt.merge(attackerId, damage, Double::sum);
        damageTaken.merge(victimId, damage, Double::sum);
    }

    public double getDamageDealt(UUID playerId) {
        return damageDealt.getOrDefault(playerId, 0.0D);
    }

    public double getDamageTaken(UUID playerId) {
        return damageTaken.getOrDefault(playerId, 0.0D);
    }
}
