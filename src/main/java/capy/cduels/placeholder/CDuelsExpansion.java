/*
 * Turns PlaceholderAPI requests under the "cd" identifier into text about a player's current duel,
 * pending request and duel stats, and about server-wide duel and arena counts.
 * onPlaceholderRequest lowercases the key and maps several aliases, including misspelled ones,
 * onto one lookup each, reading from the plugin's duels, stats, kits and arenas managers.
 * Per-player helpers guard against a null player by returning "", "0" or a throwaway stats record,
 * so each placeholder still renders something.
 */
package capy.cduels.placeholder;

import capy.cduels.CDuels;
import capy.cduels.data.PlayerDuelStats;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class CDuelsExpansion extends PlaceholderExpansion {
    private final CDuels plugin;
    private static final String AUTHOR = "duelsmith";
    private static final String VERSION = "1.0.0-beta";

    public CDuelsExpansion(CDuels plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "cd"; }
    @Override public String getAuthor() { return AUTHOR; }
    @Override public String getVersion() { return VERSION; }
    /**
     * Returning true asks PlaceholderAPI to keep this expansion registered across its own reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Lowercasing makes keys case-insensitive, so "Wins" and "WINS" both reach the "wins"
        // case.
        String key = params.toLowerCase();
        return switch (key) {
            case "kit_use", "kit_used", "current_kit" -> currentKit(player);
            case "oponent", "oponent_name", "opponent", "opponent_name" -> opponentName(player);
            case "oponent_health", "opponent_health" -> opponentHealth(player);
            case "health", "your_health", "self_health" -> selfHealth(player);
            // A null player passes a null UUID to getSession, and the result renders as "true" or
            // "false".
            case "in_duel", "is_dueling" -> String.valueOf(plugin.duels().getSession(player == null ? null : player.getUniqueId()) != null);
            case "free_arena", "available_arena" -> String.valueOf(plugin.duels().getFreeArenaCount());
            case "busy_arena", "unavailable_arena" -> String.valueOf(plugin.duels().getBusyArenaCount());
            case "pending_kit" -> pendingKit(player);
            case "stats_wins", "wins", "player_wins" -> String.valueOf(playerStats(player).getWins());
            case "stats_losses", "losses", "player_losses" -> String.valueOf(playerStats(player).getLosses());
            case "stats_battles", "battles_played", "battles", "fights_played", "matches_played" -> String.valueOf(playerStats(player).getBattlesPlayed());
            case "stats_damage_dealt", "damage_dealt", "total_damage_dealt" -> plugin.stats().formatDouble(playerStats(player).getDamageDealt());
            case "stats_damage_taken", "damage_taken", "total_damage_taken" -> plugin.stats().formatDouble(playerStats(player).getDamageTaken());
            case "stats_winrate", "winrate", "win_rate" -> playerStats(player).winRatePercentText();
            case "dueling_users", "players_dueling", "users_dueling" -> String.valueOf(plugin.duels().getDuelingUserCount());
            case "total_duels", "current_duels", "active_fights" -> String.valueOf(plugin.duels().getActiveDuelCount());
            case "spectators" -> String.valueOf(plugin.duels().getSpectatorCount());
            case "pending_requests" -> String.valueOf(plugin.duels().getPendingRequestCount());
            case "total_kits" -> String.valueOf(plugin.kits().getKitNames().size());
            case "total_arenas" -> String.valueOf(plugin.arenas().getArenas().size());
            case "arenas_avalible", "arenas_available", "free_arenas" -> String.valueOf(plugin.duels().getFreeArenaCount());
            // Busy arenas are derived as total minus free, so 5 arenas with 2 free yield "3".
            case "arenas_unavalible", "arenas_unavailable", "busy_arenas" -> String.valueOf(plugin.arenas().getArenas().size() - plugin.duels().getFreeArenaCount());
            // Returning null tells PlaceholderAPI the key is not recognised.
            default -> null;
        };
    }

    private String currentKit(Player player) {
        if (player == null) return "";
        // An active session's kit takes precedence over the kit of a pending request.
        if (plugin.duels().getSession(player.getUniqueId()) != null) return plugin.duels().getSession(player.getUniqueId()).getKitName();
        if (plugin.duels().getRequest(player.getUniqueId()) != null) return plugin.duels().getRequest(player.getUniqueId()).getKitName();
        return "";
    }

    private String opponentName(Player player) {
        if (player == null || plugin.duels().getSession(player.getUniqueId()) == null) return "";
        // other() gives the session participant who is not this player. If that player is offline,
        // getPlayer returns null and the name falls back to "".
        UUID other = plugin.duels().getSession(player.getUniqueId()).other(player.getUniqueId());
        Player opponent = other == null ? null : plugin.getServer().getPlayer(other);
        return opponent == null ? "" : opponent.getName();
    }

    private String opponentHealth(Player player) {
        if (player == null || plugin.duels().getSession(player.getUniqueId()) == null) return "0";
        UUID other = plugin.duels().getSession(player.getUniqueId()).other(player.getUniqueId());
        Player opponent = other == null ? null : plugin.getServer().getPlayer(other);
        // The Locale.US format always uses a dot and one decimal, so 17.25 becomes "17.2" or
        // "17.3" by rounding and never "17,3".
        return opponent == null ? "0" : String.format(Locale.US, "%.1f", opponent.getHealth());
    }

    private String selfHealth(Player player) {
        if (player == null) return "0";
        return String.format(Locale.US, "%.1f", player.getHealth());
    }

    private String pendingKit(Player player) {
        if (player == null || plugin.duels().getRequest(player.getUniqueId()) == null) return "";
        return plugin.duels().getRequest(player.getUniqueId()).getKitName();
    }

    private PlayerDuelStats playerStats(Player player) {
        // With no player, a new record that the stats manager does not hold stands in, so the
        // stats cases can still call their getters.
        if (player == null) return new PlayerDuelStats(new UUID(0L, 0L));
        return plugin.stats().stats(player.getUniqueId());
    }
}
