/*
 * Runs the player-facing duels command: onCommand lets only players with the base permission
 * through, then picks a branch by the lowercased first argument. Branches that show data (help,
 * list, top/leaderboard, stats, history) read from plugin.stats() or the duel manager's active
 * sessions and send one MessageService key per line, with placeholder/value pairs. Branches that
 * act (cancel, accept, deny, spectate, stopspectate, leave, viewkit) hand the player to
 * DuelManager. The list, history and leaderboard views share the same paging arithmetic, and
 * onTabComplete offers the same subcommand set, including the leaderboard toggle and the history
 * permission.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.DuelHistoryEntry;
import capy.cduels.data.MessageService;
import capy.cduels.data.PlayerDuelStats;
import capy.cduels.duel.DuelManager;
import capy.cduels.duel.DuelSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Implements TabExecutor, so one instance serves both command execution and tab completion.
 */
public class DuelsCommand implements TabExecutor {
    /**
     * Supplies config values, the stats service, the leaderboard toggle, update-check state and
     * the plugin description.
     */
    private final CDuels plugin;
    /**
     * Target of every action subcommand and the source of active sessions for the list view.
     */
    private final DuelManager duelManager;
    /**
     * Sends every reply by key; the keys are resolved to text by MessageService.
     */
    private final MessageService messages;

    public DuelsCommand(CDuels plugin, DuelManager duelManager,
        MessageService messages) {
        this.plugin = plugin;
        this.duelManager = duelManager;
        this.messages = messages;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's registered usage; errors are
     * reported through message keys instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
        String[] args) {
        // Console and other non-player senders are refused before any permission check, because
        // every branch needs a Player.
        if (!(sender instanceof Player player)) {
            this.messages.send(sender, "player-only");
            return true;
        }
        // The base permission gates all subcommands; history, accept, deny, spectate,
        // stopspectate, leave and viewkit also check a permission of their own, while list, top,
        // stats and cancel need only this one.
        if (!player.hasPermission("cduels.command.duels")) {
            this.messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sendTextHelp(player);
            return true;
        }
        // Lowercasing makes subcommand matching case-insensitive, so "LIST" and "list" take the
        // same branch.
        String sub = args[0].toLowerCase();
        if ("help".equals(sub)) {
            sendTextHelp(player);
            return true;
        }
        if ("list".equals(sub)) {
            int listPage = 1;
            if (args.length >= 2)
                try {
                    // Math.max turns 0 or negative pages into 1 (e.g. "list -3" shows page 1),
                    // while text such as "list abc" throws and sends usage-duels instead.
                    listPage = Math.max(1, Integer.parseInt(args[1]));
                } catch (NumberFormatException e) {
                    this.messages.send(player, "usage-duels");
                    return true;
                }
            sendActiveDuelList(player, listPage);
            return true;
        }
        if ("top".equals(sub) || "leaderboard".equals(sub)) {
            if (!this.plugin.isLeaderboardCommandEnabled()) {
                this.messages.send(player, "duels-leaderboard-disabled");
                return true;
            }
            // With no extra arguments the view is wins, page 1; because args[1] is always read as
            // a metric, "top 2" fails parseMetric and a page can only be given as the third
            // argument, e.g. "top wins 2".
            LeaderboardMetric metric = LeaderboardMetric.WINS;
            int page = 1;
            if (args.length >= 2) {
                metric = parseMetric(args[1]);
                if (metric == null) {
                    this.messages.send(player, "usage-duels-top");
                    return true;
                }
            }
            if (args.length >= 3)
                try {
                    page = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException e) {
                    this.messages.send(player, "usage-duels-top");
                    return true;
                }
            sendLeaderboard(player, metric, page);
            return true;
        }
        if ("stats".equals(sub)) {
            Player target = player;
            if (args.length >= 2) {
                // getPlayerExact matches only online players by exact name, so stats for an
                // offline player report player-not-found.
                target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    this.messages.send(player, "player-not-found");
                    return true;
                }
            }
            sendStats(player, target);
            return true;
        }
        if ("history".equals(sub)) {
            if (!player.hasPermission("cduels.command.duels.history")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            if (args.length < 2) {
                this.messages.send(player, "usage-duels-history");
                return true;
            }
            // The history target must also be online, even though the stored history is keyed by
            // UUID.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                this.messages.send(player, "player-not-found");
                return true;
            }
            int page = 1;
            if (args.length >= 3)
                try {
                    page = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException e) {
                    this.messages.send(player, "usage-duels-history");
                    return true;
                }
            sendHistory(player, target, page);
            return true;
        }
        if ("cancel".equals(sub)) {
            if (args.length < 2) {
                this.messages.send(player, "usage-duels-cancel");
                return true;
            }
            // The raw name is passed on unchanged; matching it against outgoing requests is left
            // to DuelManager.
            this.duelManager.cancelOutgoingRequest(player, args[1]);
            return true;
        }
        if ("accept".equals(sub)) {
            if (!player.hasPermission("cduels.command.duelaccept")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            this.duelManager.acceptRequest(player);
            return true;
        }
        if ("deny".equals(sub)) {
            if (!player.hasPermission("cduels.command.dueldeny")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            this.duelManager.denyRequest(player);
            return true;
        }
        if ("spectate".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.spectate")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            if (args.length < 2) {
                this.messages.send(player, "usage-duel-spectate");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            // Both null and offline results count as no match for spectating.
            if (target == null || !target.isOnline()) {
                this.messages.send(player, "spectate-no-match");
                return true;
            }
            this.duelManager.spectate(player, target);
            return true;
        }
        if ("stopspectate".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.stopspectate")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            this.duelManager.stopSpectating(player);
            return true;
        }
        if ("leave".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.leave")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            this.duelManager.leaveDuel(player);
            return true;
        }
        if ("viewkit".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.viewkit")) {
                this.messages.send(player, "no-permission");
                return true;
            }
            this.duelManager.openRequestedKit(player);
            return true;
        }
        // Any unrecognised subcommand falls through to the generic usage message.
        this.messages.send(player, "usage-duels");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
        String alias, String[] args) {
        // The first argument always offers the ten base subcommands, adds top/leaderboard only
        // while the leaderboard command is enabled and history only with its permission, then
        // keeps the entries that start with what has been typed.
        if (args.length == 1) {
            List<String> out = new ArrayList<>(List.of(
                        "help", "list", "stats", "cancel", "accept", "deny",
                        "spectate", "stopspectate", "leave", "viewkit"
                    ));
            if (this.plugin.isLeaderboardCommandEnabled()) {
                out.add("top");
                out.add("leaderboard");
            }
            if (sender.hasPermission("cduels.command.duels.history"))
                out.add("history");
            String prefix = args[0].toLowerCase();
            return out.stream()
                .filter(x -> x.toLowerCase().startsWith(prefix))
                .collect(Collectors.toList());
        }
        // Spectate targets are suggested from online player names, compared case-insensitively.
        if (args.length == 2 && "spectate".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(prefix))
                .toList();
        }
        if (args.length == 2 && "list".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase();
            // Page suggestions are the fixed values 1 to 3 and do not reflect how many pages
            // exist.
            return List.of("1", "2", "3").stream()
                .filter(x -> x.startsWith(prefix)).toList();
        }
        // Only the full metric names are suggested; the short aliases that parseMetric also
        // accepts (wr, dmg, win, win_rate) are not offered.
        if (args.length == 2 && ("top".equalsIgnoreCase(args[0]) ||
                "leaderboard".equalsIgnoreCase(args[0])))
            return List.of("wins", "winrate", "damage")
                .stream()
                .filter(x -> x.startsWith(args[1].toLowerCase())).toList();
        // Stats, history and cancel all take a player name second, so they share online-name
        // completion.
        if (args.length == 2 &&
            ("stats".equalsIgnoreCase(args[0]) ||
                "history".equalsIgnoreCase(args[0]) ||
                "cancel".equalsIgnoreCase(args[0]))) {
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(prefix))
                .toList();
        }
        // The third argument of top/leaderboard is its page number.
        if (args.length == 3 && ("top".equalsIgnoreCase(args[0]) ||
                "leaderboard".equalsIgnoreCase(args[0])))
            return List.of("1", "2", "3").stream()
                .filter(x -> x.startsWith(args[2].toLowerCase()))
                .toList();
        if (args.length == 3 && "history".equalsIgnoreCase(args[0]))
            return List.of("1", "2", "3").stream()
                .filter(x -> x.startsWith(args[2].toLowerCase()))
                .toList();
        // Any other position or subcommand gets no suggestions.
        return Collections.emptyList();
    }

    /**
     * Looks up the target's stats by UUID and sends seven lines, a header and six values each
     * under %value%, using the stats service's number formatting for both damage figures.
     */
    private void sendStats(Player viewer, Player target) {
        PlayerDuelStats stats =
            this.plugin.stats().stats(target.getUniqueId());
        this.messages.send(viewer, "duels-stats-header",
                "%player%", target.getName()
            );
        this.messages.send(viewer, "duels-stats-battles",
                "%value%",
                String.valueOf(stats.getBattlesPlayed())
            );
        this.messages.send(viewer, "duels-stats-wins", "%value%",
                    String.valueOf(stats.getWins())
                );
        this.messages.send(viewer, "duels-stats-losses",
                "%value%",
                String.valueOf(stats.getLosses())
            );
        this.messages.send(viewer, "duels-stats-winrate",
                "%value%",
                stats.winRatePercentText()
            );
        this.messages.send(viewer, "duels-stats-damage-dealt",
                "%value%",
                this.plugin.stats().formatDouble(stats.getDamageDealt())
            );
        this.messages.send(viewer, "duels-stats-damage-taken",
                "%value%",
                this.plugin.stats().formatDouble(stats.getDamageTaken())
            );
    }

    /**
     * Pages a player's stored history; e.g. 20 entries with page size 8 give pages = ceil(2.5) =
     * 3, a request for page 5 is clamped to 3, start = 16 and end = 20, so entries are numbered 17
     * to 20 from i + 1.
     */
    private void sendHistory(Player viewer, Player target, int requestedPage) {
        List<DuelHistoryEntry> history =
                        this.plugin.stats().historyFor(target.getUniqueId());
        if (history.isEmpty()) {
            this.messages.send(viewer, "duels-history-empty",
                        "%player%", target.getName()
                    );
            return;
        }
        // The size comes from admin.list-page-size (default 8), and the minimum of 1 keeps the
        // page division from dividing by zero.
        int pageSize = Math.max(1, this.plugin.getConfig()
                .getInt("admin.list-page-size", 8));
        int pages = Math.max(1, (int) Math.ceil(history.size() / (double) pageSize));
        int page = Math.max(1, Math.min(requestedPage, pages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, history.size());
        // A new formatter is made on each call; it uses a fixed yyyy-MM-dd HH:mm pattern in the
        // JVM's default time zone.
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        this.messages.send(viewer, "duels-history-header",
                    "%player%", target.getName(), "%page%",
                    String.valueOf(page), "%pages%", String.valueOf(pages),
                    "%count%", String.valueOf(history.size())
                );
        for (int i = start; i < end; i++) {
            DuelHistoryEntry e = history.get(i);
            // The result is decided only by comparing the target's UUID with the winner; any entry
            // where the target is not the winner is shown as a LOSS against the winner.
            boolean win = target.getUniqueId().equals(e.winnerId());
            UUID opponentId = win ? e.loserId() : e.winnerId();
            // getOfflinePlayer can return no name for a player the server has never seen, so the
            // first 8 characters of the UUID are shown instead.
            String opponent = Bukkit.getOfflinePlayer(opponentId).getName();
            if (opponent == null)
                opponent = shortId(opponentId);
            String result = win ? "WIN" : "LOSS";
            // The damage shown is always the target's own damage dealt in that duel, taken from
            // the winner or loser field to match.
            String dmg = this.plugin.stats().formatDouble(
                    win ? e.winnerDamageDealt() : e.loserDamageDealt());
            this.messages.send(viewer, "duels-history-entry",
                        "%index%", String.valueOf(i + 1), "%result%", result,
                        "%opponent%", opponent, "%kit%", e.kit(), "%arena%",
                        e.arena(), "%reason%", e.reason(), "%date%",
                        formatter.format(new Date(e.timestamp())), "%damage%",
                        dmg
                    );
        }
    }

    /**
     * Lists running duel sessions using the same config key and clamping as history; a missing
     * arena or kit name is shown as "unknown".
     */
    private void sendActiveDuelList(Player player, int requestedPage) {
        List<DuelSession> sessions = this.duelManager.getActiveSessions();
        if (sessions.isEmpty()) {
            this.messages.send(player, "duels-list-empty");
            return;
        }
        int pageSize = Math.max(1, this.plugin.getConfig()
            .getInt("admin.list-page-size", 8));
        int pages =
            Math.max(1, (int) Math.ceil(sessions.size() / (double) pageSize));
        int page = Math.max(1, Math.min(requestedPage, pages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, sessions.size());
        this.messages.send(player, "duels-list-header",
            "%page%", String.valueOf(page),
                    "%pages%", String.valueOf(pages),
                    "%count%",
                    String.valueOf(sessions.size())
                );
        for (int i = start; i < end; i++) {
            DuelSession session = sessions.get(i);
            this.messages.send(player, "duels-list-entry",
                "%index%",
                        String.valueOf(i + 1), "%player1%",
                        resolveName(session.getFirstPlayer()),
                        "%player2%",
                        resolveName(session.getSecondPlayer()), "%arena%",
                        (session.getArena() == null) ? "unknown" :
                        session.getArena().getName(), "%kit%",
                        (session.getKitName() == null) ? "unknown" :
                        session.getKitName()
                    );
        }
        // The footer repeats page and total so the player knows whether another page exists.
        this.messages.send(player, "duels-list-footer",
            "%page%", String.valueOf(page),
                    "%pages%", String.valueOf(pages)
                );
    }

    /**
     * Leaderboard page size comes from duel.leaderboard-page-size (default 10), separate from the
     * list and history size.
     */
    private void sendLeaderboard(Player player,
        LeaderboardMetric metric, int requestedPage) {
        int pageSize = Math.max(1, this.plugin.getConfig()
            .getInt("duel.leaderboard-page-size", 10));
        // Fetch enough entries to cover every page up to the requested one
        int fetchLimit =
            Math.max(pageSize * Math.max(1, requestedPage), pageSize);
        // The stats service returns at most fetchLimit entries, already sorted for the chosen
        // metric; e.g. page size 10 and page 3 fetch 30, and if only 24 exist then pages = 3,
        // start = 20 and end = 24.
        List<PlayerDuelStats> full = switch (metric) {
            case WINS -> this.plugin.stats().topByWins(fetchLimit);
            case WINRATE -> this.plugin.stats().topByWinRate(fetchLimit);
            case DAMAGE -> this.plugin.stats().topByDamage(fetchLimit);
        };
        if (full.isEmpty()) {
            this.messages.send(player, "duels-top-empty");
            return;
        }
        // pages is counted from the fetched entries, so it never exceeds the requested page:
        // asking for page 1 with 50 ranked players fetches 10 and reports 1 page.
        int pages =
            Math.max(1, (int) Math.ceil(full.size() / (double) pageSize));
        int page = Math.max(1, Math.min(requestedPage, pages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, full.size());
        this.messages.send(player, "duels-top-header",
                    "%metric%", metricLabel(metric),
                    "%page%", String.valueOf(page),
                    "%pages%", String.valueOf(pages)
                );
        for (int i = start; i < end; i++) {
            PlayerDuelStats entry = full.get(i);
            // Ranked players may be offline, so names come from the offline-player lookup, falling
            // back to the short UUID.
            OfflinePlayer off = Bukkit.getOfflinePlayer(entry.getPlayerId());
            String name = (off.getName() != null) ? off.getName() :
                shortId(entry.getPlayerId());
            this.messages.send(player, "duels-top-entry",
                "%rank%", String.valueOf(i + 1),
                        "%player%", name,
                        "%value%",
                        metricValue(metric, entry)
                    );
        }
    }

    /**
     * Shows the live name only for online players; anyone else appears as the first 8 characters
     * of the UUID string.
     */
    private String resolveName(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null)
            return online.getName();
        String id = playerId.toString();
        return (id.length() > 8) ? id.substring(0, 8) : id;
    }

    /**
     * Sends the help screen: author (the first listed, or "unknown"), version, update status, then
     * one key per command line.
     */
    private void sendTextHelp(Player player) {
        String author = this.plugin.getDescription().getAuthors().isEmpty() ?
            "unknown" :
            this.plugin.getDescription().getAuthors().get(0);
        String version = this.plugin.getDescription().getVersion();
        // Nested checks: disabled gives "Update check disabled"; enabled but not finished gives
        // "Checking for updates..."; finished with a newer release gives "New version: " plus that
        // version; otherwise "Up to date".
        String updateLabel =
            this.plugin.isUpdateCheckEnabled() ?
            this.plugin.isUpdateCheckCompleted() ?
            this.plugin.isUpdateAvailable() ?
            "New version: " + this.plugin.latestVersion() :
            "Up to date" :
            "Checking for updates..." :
            "Update check disabled";
        this.messages.send(player, "duels-help-header");
        this.messages.send(player, "duels-help-author",
            "%author%", author);
        this.messages.send(player, "duels-help-version",
            "%version%", version);
        this.messages.send(player, "duels-help-update",
            "%update%", updateLabel);
        this.messages.send(player, "duels-help-command-duels");
        this.messages.send(player, "duels-help-command-duels-help");
        this.messages.send(player, "duels-help-command-duels-list");
        // These two conditions match the ones in onTabComplete, so help and completion list the
        // same optional subcommands.
        if (this.plugin.isLeaderboardCommandEnabled()) {
            this.messages.send(player, "duels-help-command-duels-top");
            this.messages.send(player, "duels-help-command-duels-leaderboard");
        }
        this.messages.send(player, "duels-help-command-duels-stats");
        if (player.hasPermission("cduels.command.duels.history"))
            this.messages.send(player, "duels-help-command-duels-history");
        this.messages.send(player, "duels-help-command-duels-cancel");
        this.messages.send(player, "duels-help-command-duels-spectate");
        this.messages.send(player, "duels-help-command-duels-leave");
        this.messages.send(player, "duels-help-command-duels-viewkit");
        this.messages.send(player, "duels-help-command-duels-accept");
        this.messages.send(player, "duels-help-command-duels-deny");
        this.messages.send(player, "duels-help-command-duel");
        this.messages.send(player, "duels-help-command-duelaccept");
        this.messages.send(player, "duels-help-command-dueldeny");
        this.messages.send(player, "duels-help-command-dueladmin");
        this.messages.send(player, "duels-help-command-duelsadmin");
        this.messages.send(player, "duels-help-aliases");
    }

    /**
     * Same 8-character truncation as resolveName, used where only a UUID is known.
     */
    private String shortId(UUID uuid) {
        String id = uuid.toString();
        return (id.length() > 8) ? id.substring(0, 8) : id;
    }

    /**
     * Accepts each metric's name plus aliases, ignoring case; null (for null or unknown input)
     * makes the caller send usage-duels-top.
     */
    private LeaderboardMetric parseMetric(String input) {
        if (input == null) return null;
        return switch (input.toLowerCase()) {
            case "wins", "win" -> LeaderboardMetric.WINS;
            case "winrate", "wr", "win_rate" -> LeaderboardMetric.WINRATE;
            case "damage", "dmg" -> LeaderboardMetric.DAMAGE;
            default -> null;
        };
    }

    /**
     * The fixed English labels fill %metric% in the leaderboard header.
     */
    private String metricLabel(LeaderboardMetric metric) {
        return switch (metric) {
            case WINS -> "Wins";
            case WINRATE -> "Winrate";
            case DAMAGE -> "Damage";
        };
    }

    /**
     * Only the winrate value gets a "%" appended here; the stats view passes winRatePercentText
     * without it.
     */
    private String metricValue(LeaderboardMetric metric, PlayerDuelStats stats) {
        return switch (metric) {
            case WINS -> String.valueOf(stats.getWins());
            case WINRATE -> stats.winRatePercentText() + "%";
            case DAMAGE -> this.plugin.stats().formatDouble(stats.getDamageDealt());
        };
    }

    /**
     * The three sortable leaderboard metrics; every switch over it covers all three, so none needs
     * a default case.
     */
    private enum LeaderboardMetric { WINS, WINRATE, DAMAGE }
}
