/*
 * Holds one player's duel counts and damage totals, all starting at zero. The setters restore
 * stored values. addWin and addLoss record a finished duel: each bumps the battle count and its
 * own counter and adds the damage, counting negative amounts as zero. The win rate is worked out
 * from wins and battles on each call.
 */
package capy.cduels.data;

import java.util.Locale;
import java.util.UUID;

/**
 * Tracks persistent duel statistics for a player.
 * <p>
 * Stores battle count, win/loss record, damage dealt/taken, and calculates
 * win rate percentage. Values are clamped to minimum 0.
 */
public class PlayerDuelStats {
    private final UUID playerId;
    private long battlesPlayed;
    private long wins;
    private long losses;
    private double damageDealt;
    private double damageTaken;

    public PlayerDuelStats(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public long getBattlesPlayed() {
        return battlesPlayed;
    }

    public long getWins() {
        return wins;
    }

    public long getLosses() {
        return losses;
    }

    public double getDamageDealt() {
        return damageDealt;
    }

    public double getDamageTaken() {
        return damageTaken;
    }

    public void setBattlesPlayed(long battlesPlayed) {
        this.battlesPlayed = Math.max(0L, battlesPlayed);
    }

    public void setWins(long wins) {
        this.wins = Math.max(0L, wins);
    }

    public void setLosses(long losses) {
        this.losses = Math.max(0L, losses);
    }

    public void setDamageDealt(double damageDealt) {
        this.damageDealt = Math.max(0D, damageDealt);
    }

    public void setDamageTaken(double damageTaken) {
        this.damageTaken = Math.max(0D, damageTaken);
    }

    public void addWin(double dealt, double taken) {
        battlesPlayed++;
        wins++;
        damageDealt += Math.max(0D, dealt);
        damageTaken += Math.max(0D, taken);
    }

    public void addLoss(double dealt, double taken) {
        battlesPlayed++;
        losses++;
        damageDealt += Math.max(0D, dealt);
        damageTaken += Math.max(0D, taken);
    }

    public double winRatePercent() {
        // No battles gives 0 instead of dividing by zero.
        if (battlesPlayed <= 0L) {
            return 0D;
        }
        // For example, 3 wins in 4 battles gives 300 / 4 = 75.0.
        return (wins * 100D) / battlesPlayed;
    }

    public String winRatePercentText() {
        // Always two decimals with a dot as separator, whatever the server locale, so 75.0 becomes
        // 75.00.
        return String.format(Locale.US, "%.2f", winRatePercent());
    }
}
