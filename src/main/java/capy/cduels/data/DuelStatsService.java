/*
 * Keeps per-player duel counters and a capped, newest-first match history in memory. It persists
 * them either to MySQL, when mysql.yml enables it and a connection succeeds, or to duel-data.yml.
 * load must run first: it resets memory and picks the backend by leaving mysqlConnection open or
 * null. recordMatch updates two players, prepends a history entry, trims to the cap and writes at
 * once. In MySQL mode that write is a row-level upsert, insert and prune; in YAML mode it rewrites
 * the whole file. save and shutdown write everything. Most public methods synchronize on the
 * service, so they do not interleave on the shared map, list and connection.
 */
package capy.cduels.data;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DuelStatsService {
    private final JavaPlugin plugin;
    private final File dataFile;
    private final File mysqlFile;
    /**
     * LinkedHashMap keeps first-seen order, which fixes the YAML write order and the order among
     * ties in the top lists, because stream sorting is stable here.
     */
    private final Map<UUID, PlayerDuelStats> statsByPlayer = new LinkedHashMap<>();
    /**
     * Index 0 is the newest match; every reader and writer relies on that order.
     */
    private final List<DuelHistoryEntry> history = new ArrayList<>();
    /**
     * Null means YAML mode. save and recordMatch choose their backend by this field alone.
     */
    private Connection mysqlConnection;
    private boolean mysqlEnabled;
    /**
     * Prepended to both table names, so the default gives cduels_player_stats and
     * cduels_duel_history.
     */
    private String mysqlTablePrefix;

    public DuelStatsService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "duel-data.yml");
        this.mysqlFile = new File(plugin.getDataFolder(), "mysql.yml");
    }

    /**
     * Clears memory and closes an open connection first so a reload never merges old and new data.
     * If MySQL is enabled but fails to connect or read, the YAML file is loaded instead and later
     * saves also go to YAML.
     */
    public void load() {
        closeMysql();
        this.statsByPlayer.clear();
        this.history.clear();

        YamlConfiguration mysql = YamlConfiguration.loadConfiguration(this.mysqlFile);
        this.mysqlEnabled = mysql.getBoolean("mysql.enabled", false);
        this.mysqlTablePrefix = mysql.getString("mysql.table-prefix", "cduels_");

        // connectMySql both opens and stores the connection; when MySQL is disabled, short-circuit
        // evaluation means no connection is attempted.
        if (this.mysqlEnabled && connectMySql(mysql)) {
            try {
                createMysqlTables();
                loadFromMysql();
                this.plugin.getLogger().info("[Stats] Loaded duel stats and history from MySQL.");
                return;
            } catch (SQLException exception) {
                this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed loading from MySQL, falling back to duel-data.yml.", exception);
                closeMysql();
            }
        }

        loadFromYaml();
        this.plugin.getLogger().info("[Stats] Loaded duel stats and history from duel-data.yml.");
    }

    /**
     * Saves before closing so the final write can still use the MySQL connection.
     */
    public void shutdown() {
        save();
        closeMysql();
    }

    /**
     * A full write of all players and all history. Reconnecting first means one server-side drop
     * does not push the write to YAML unless reopening also fails.
     */
    public synchronized void save() {
        reconnectIfDropped();
        if (this.mysqlConnection != null) {
            saveAllToMysql();
            return;
        }
        saveToYaml();
    }

    /**
     * A null id gets a throwaway record that is never put in the map, so changes to it are lost.
     * For a real id, even a read-only lookup stores a new zeroed record, and that player is then
     * included in later saves and rankings.
     */
    public synchronized PlayerDuelStats stats(UUID playerId) {
        if (playerId == null) {
            return new PlayerDuelStats(new UUID(0L, 0L));
        }
        return statsByPlayer.computeIfAbsent(playerId, PlayerDuelStats::new);
    }

    /**
     * Does nothing if either id is null. Damage taken goes only into the player counters; history
     * keeps only the damage dealt, clamped to zero or more.
     */
    public synchronized void recordMatch(
            UUID winnerId,
            UUID loserId,
            String kit,
            String arena,
            String reason,
            double winnerDamageDealt,
            double winnerDamageTaken,
            double loserDamageDealt,
            double loserDamageTaken
    ) {
        if (winnerId == null || loserId == null) {
            return;
        }

        PlayerDuelStats winnerStats = stats(winnerId);
        PlayerDuelStats loserStats = stats(loserId);
        winnerStats.addWin(winnerDamageDealt, winnerDamageTaken);
        loserStats.addLoss(loserDamageDealt, loserDamageTaken);

        DuelHistoryEntry entry = new DuelHistoryEntry(
                System.currentTimeMillis(),
                winnerId,
                loserId,
                safe(kit),
                safe(arena),
                safe(reason),
                Math.max(0.0D, winnerDamageDealt),
                Math.max(0.0D, loserDamageDealt)
        );
        // Prepending keeps the list newest first, so trimming below removes the oldest entries
        // from the end.
        this.history.add(0, entry);

        // The configured cap has a floor of 20: a setting of 5 gives 20, and a missing key gives
        // 500.
        int maxHistory = Math.max(20, this.plugin.getConfig().getInt("duel.history-max-records", 500));
        while (this.history.size() > maxHistory) {
            this.history.remove(this.history.size() - 1);
        }

        reconnectIfDropped();
        // MySQL mode writes only what changed: two stat upserts, one history insert, then a prune
        // that keeps the table at the same cap as memory.
        if (this.mysqlConnection != null) {
            persistStatsRow(winnerStats);
            persistStatsRow(loserStats);
            persistHistoryRow(entry);
            pruneMysqlHistory(maxHistory);
            return;
        }

        saveToYaml();
    }

    /**
     * Immutable snapshot, so callers cannot change the internal list or see later changes.
     */
    public synchronized List<DuelHistoryEntry> history() {
        return List.copyOf(this.history);
    }

    /**
     * A new list, newest first, holding the matches the player won or lost.
     */
    public synchronized List<DuelHistoryEntry> historyFor(UUID playerId) {
        if (playerId == null) {
            return List.of();
        }
        return this.history.stream()
                .filter(entry -> playerId.equals(entry.winnerId()) || playerId.equals(entry.loserId()))
                .collect(Collectors.toList());
    }

    /**
     * Negatives print as 0.00. Locale.US fixes the decimal point, so 3.456 becomes "3.46" on any
     * server locale.
     */
    public synchronized String formatDouble(double value) {
        return String.format(Locale.US, "%.2f", Math.max(0.0D, value));
    }

    /**
     * Limits below 1 become 1. Players with equal wins keep map order.
     */
    public synchronized List<PlayerDuelStats> topByWins(int limit) {
        int safeLimit = Math.max(1, limit);
        return this.statsByPlayer.values().stream()
                .sorted(Comparator.comparingLong(PlayerDuelStats::getWins).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    /**
     * Players with no battles are left out, so they never appear in this ranking.
     */
    public synchronized List<PlayerDuelStats> topByWinRate(int limit) {
        int safeLimit = Math.max(1, limit);
        // Highest win rate first, ties broken by most wins.
        return this.statsByPlayer.values().stream()
                .filter(stats -> stats.getBattlesPlayed() > 0L)
                .sorted(Comparator.comparingDouble(PlayerDuelStats::winRatePercent).reversed()
                        .thenComparing(Comparator.comparingLong(PlayerDuelStats::getWins).reversed()))
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    public synchronized List<PlayerDuelStats> topByDamage(int limit) {
        int safeLimit = Math.max(1, limit);
        return this.statsByPlayer.values().stream()
                .sorted(Comparator.comparingDouble(PlayerDuelStats::getDamageDealt).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    /**
     * Reads the layout that saveToYaml writes: stats.<uuid>.<counter> sections and a history list
     * of maps. Stat keys that are not UUIDs or not sections are skipped, and missing counters read
     * as 0. History rows are appended in file order, which saveToYaml wrote newest first.
     */
    private void loadFromYaml() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.dataFile);

        ConfigurationSection statsSection = yaml.getConfigurationSection("stats");
        if (statsSection != null) {
            for (String key : statsSection.getKeys(false)) {
                UUID playerId;
                try {
                    playerId = UUID.fromString(key);
                } catch (IllegalArgumentException exception) {
                    continue;
                }

                ConfigurationSection section = statsSection.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }

                PlayerDuelStats stats = new PlayerDuelStats(playerId);
                stats.setBattlesPlayed(section.getLong("battles-played", 0L));
                stats.setWins(section.getLong("wins", 0L));
                stats.setLosses(section.getLong("losses", 0L));
                stats.setDamageDealt(section.getDouble("damage-dealt", 0.0D));
                stats.setDamageTaken(section.getDouble("damage-taken", 0.0D));
                this.statsByPlayer.put(playerId, stats);
            }
        }

        // Each row is parsed inside its own try, so one bad winner, loser or number drops only
        // that row.
        List<Map<?, ?>> rows = yaml.getMapList("history");
        for (Map<?, ?> row : rows) {
            try {
                UUID winner = UUID.fromString(rowValue(row, "winner", ""));
                UUID loser = UUID.fromString(rowValue(row, "loser", ""));
                long timestamp = Long.parseLong(rowValue(row, "timestamp", "0"));
                String kit = safe(rowValue(row, "kit", "unknown"));
                String arena = safe(rowValue(row, "arena", "unknown"));
                String reason = safe(rowValue(row, "reason", "unknown"));
                double winnerDamage = Double.parseDouble(rowValue(row, "winner-damage", "0.0"));
                double loserDamage = Double.parseDouble(rowValue(row, "loser-damage", "0.0"));
                this.history.add(new DuelHistoryEntry(timestamp, winner, loser, kit, arena, reason, winnerDamage, loserDamage));
            } catch (Exception ignored) {
                // Keep load resilient if a single row is invalid.
            }
        }
    }

    /**
     * Turns any stored value into a string for the parse calls. For example, a Double 12.5 becomes
     * "12.5". A null row, missing key or null value gives the fallback.
     */
    private String rowValue(Map<?, ?> row, String key, String fallback) {
        if (row == null || key == null || !row.containsKey(key)) {
            return fallback;
        }
        Object value = row.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Builds a fresh configuration each time, so players and rows no longer in memory also
     * disappear from the file. An IOException is only logged, and memory stays as it was.
     */
    private void saveToYaml() {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<UUID, PlayerDuelStats> entry : statsByPlayer.entrySet()) {
            String path = "stats." + entry.getKey();
            PlayerDuelStats stats = entry.getValue();
            yaml.set(path + ".battles-played", stats.getBattlesPlayed());
            yaml.set(path + ".wins", stats.getWins());
            yaml.set(path + ".losses", stats.getLosses());
            yaml.set(path + ".damage-dealt", stats.getDamageDealt());
            yaml.set(path + ".damage-taken", stats.getDamageTaken());
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (DuelHistoryEntry entry : history) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("timestamp", entry.timestamp());
            row.put("winner", entry.winnerId().toString());
            row.put("loser", entry.loserId().toString());
            row.put("kit", entry.kit());
            row.put("arena", entry.arena());
            row.put("reason", entry.reason());
            row.put("winner-damage", entry.winnerDamageDealt());
            row.put("loser-damage", entry.loserDamageDealt());
            rows.add(row);
        }
        yaml.set("history", rows);

        try {
            yaml.save(this.dataFile);
        } catch (IOException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed to save duel-data.yml", exception);
        }
    }

    private boolean connectMySql(YamlConfiguration mysql) {
        String host = mysql.getString("mysql.host", "127.0.0.1");
        int port = mysql.getInt("mysql.port", 3306);
        String database = mysql.getString("mysql.database", "cduels");
        String username = mysql.getString("mysql.username", "root");
        String password = mysql.getString("mysql.password", "");
        boolean ssl = mysql.getBoolean("mysql.ssl", false);

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&serverTimezone=UTC";

        try {
            this.mysqlConnection = DriverManager.getConnection(url, username, password);
            return true;
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Unable to connect to MySQL.", exception);
            this.mysqlConnection = null;
            return false;
        }
    }

    /**
     * A connection that the server dropped, after its idle timeout or a restart, is opened again
     * from mysql.yml; when that fails the connection stays null and writes go to YAML.
     */
    private void reconnectIfDropped() {
        try {
            // isValid waits up to 5 seconds for the server to answer. A null connection means YAML
            // mode, so there is nothing to reopen.
            if (this.mysqlConnection == null || this.mysqlConnection.isValid(5)) {
                return;
            }
        } catch (SQLException ignored) {
            // Thrown only for a negative timeout.
        }
        closeMysql();
        connectMySql(YamlConfiguration.loadConfiguration(this.mysqlFile));
    }

    /**
     * IF NOT EXISTS makes this harmless on every load. player_uuid as primary key supplies the
     * duplicate key the stats upsert needs. The auto-increment id gives the order used for
     * loading, pruning and rebuilding.
     */
    private void createMysqlTables() throws SQLException {
        String statsTable = this.mysqlTablePrefix + "player_stats";
        String historyTable = this.mysqlTablePrefix + "duel_history";

        try (Statement statement = this.mysqlConnection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + statsTable + "` ("
                    + "`player_uuid` VARCHAR(36) PRIMARY KEY,"
                    + "`battles_played` BIGINT NOT NULL DEFAULT 0,"
                    + "`wins` BIGINT NOT NULL DEFAULT 0,"
                    + "`losses` BIGINT NOT NULL DEFAULT 0,"
                    + "`damage_dealt` DOUBLE NOT NULL DEFAULT 0,"
                    + "`damage_taken` DOUBLE NOT NULL DEFAULT 0"
                    + ")");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + historyTable + "` ("
                    + "`id` BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + "`timestamp` BIGINT NOT NULL,"
                    + "`winner_uuid` VARCHAR(36) NOT NULL,"
                    + "`loser_uuid` VARCHAR(36) NOT NULL,"
                    + "`kit` VARCHAR(64) NOT NULL,"
                    + "`arena` VARCHAR(64) NOT NULL,"
                    + "`reason` VARCHAR(64) NOT NULL,"
                    + "`winner_damage` DOUBLE NOT NULL DEFAULT 0,"
                    + "`loser_damage` DOUBLE NOT NULL DEFAULT 0"
                    + ")");
        }
    }

    /**
     * Reads all player rows, then only the newest history rows up to the cap. Ordering by id
     * descending fills the list newest first, which matches the in-memory order.
     */
    private void loadFromMysql() throws SQLException {
        this.statsByPlayer.clear();
        this.history.clear();

        String statsTable = this.mysqlTablePrefix + "player_stats";
        String historyTable = this.mysqlTablePrefix + "duel_history";

        try (Statement statement = this.mysqlConnection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT player_uuid, battles_played, wins, losses, damage_dealt, damage_taken FROM `" + statsTable + "`")) {
            while (rs.next()) {
                UUID playerId;
                try {
                    playerId = UUID.fromString(rs.getString("player_uuid"));
                } catch (IllegalArgumentException exception) {
                    continue;
                }

                PlayerDuelStats stats = new PlayerDuelStats(playerId);
                stats.setBattlesPlayed(rs.getLong("battles_played"));
                stats.setWins(rs.getLong("wins"));
                stats.setLosses(rs.getLong("losses"));
                stats.setDamageDealt(rs.getDouble("damage_dealt"));
                stats.setDamageTaken(rs.getDouble("damage_taken"));
                this.statsByPlayer.put(playerId, stats);
            }
        }

        // Same cap formula as recordMatch, so loading never keeps more rows than a match would.
        int maxHistory = Math.max(20, this.plugin.getConfig().getInt("duel.history-max-records", 500));
        try (PreparedStatement statement = this.mysqlConnection.prepareStatement(
                "SELECT timestamp, winner_uuid, loser_uuid, kit, arena, reason, winner_damage, loser_damage FROM `" + historyTable + "` ORDER BY id DESC LIMIT ?")) {
            statement.setInt(1, maxHistory);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    UUID winner;
                    UUID loser;
                    try {
                        winner = UUID.fromString(rs.getString("winner_uuid"));
                        loser = UUID.fromString(rs.getString("loser_uuid"));
                    } catch (IllegalArgumentException exception) {
                        continue;
                    }
                    this.history.add(new DuelHistoryEntry(
                            rs.getLong("timestamp"),
                            winner,
                            loser,
                            safe(rs.getString("kit")),
                            safe(rs.getString("arena")),
                            safe(rs.getString("reason")),
                            rs.getDouble("winner_damage"),
                            rs.getDouble("loser_damage")
                    ));
                }
            }
        }
    }

    /**
     * Stats are upserted row by row, and each failure is logged separately. History is rebuilt by
     * deleting every row and reinserting from memory; if the delete fails, the reinsertion is
     * skipped.
     */
    private void saveAllToMysql() {
        for (PlayerDuelStats stats : this.statsByPlayer.values()) {
            persistStatsRow(stats);
        }

        try {
            String historyTable = this.mysqlTablePrefix + "duel_history";
            try (Statement statement = this.mysqlConnection.createStatement()) {
                statement.executeUpdate("DELETE FROM `" + historyTable + "`");
            }

            // History is kept newest first; insert oldest first so the newest rows get the highest ids.
            for (int index = this.history.size() - 1; index >= 0; index--) {
                persistHistoryRow(this.history.get(index));
            }
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed to sync duel history to MySQL.", exception);
        }
    }

    /**
     * The upsert writes absolute totals from memory, not increments, so writing the same player
     * again gives the same row. Errors are logged and swallowed.
     */
    private void persistStatsRow(PlayerDuelStats stats) {
        if (this.mysqlConnection == null || stats == null) {
            return;
        }

        String table = this.mysqlTablePrefix + "player_stats";
        String sql = "INSERT INTO `" + table + "` (player_uuid, battles_played, wins, losses, damage_dealt, damage_taken) "
                + "VALUES (?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE battles_played=VALUES(battles_played), wins=VALUES(wins), losses=VALUES(losses), "
                + "damage_dealt=VALUES(damage_dealt), damage_taken=VALUES(damage_taken)";

        try (PreparedStatement statement = this.mysqlConnection.prepareStatement(sql)) {
            statement.setString(1, stats.getPlayerId().toString());
            statement.setLong(2, stats.getBattlesPlayed());
            statement.setLong(3, stats.getWins());
            statement.setLong(4, stats.getLosses());
            statement.setDouble(5, stats.getDamageDealt());
            statement.setDouble(6, stats.getDamageTaken());
            statement.executeUpdate();
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed persisting player stats to MySQL.", exception);
        }
    }

    /**
     * The database assigns the id, so the order of calls decides which rows count as newest.
     * safe() again fills the NOT NULL text columns.
     */
    private void persistHistoryRow(DuelHistoryEntry entry) {
        if (this.mysqlConnection == null || entry == null) {
            return;
        }

        String table = this.mysqlTablePrefix + "duel_history";
        String sql = "INSERT INTO `" + table + "` (timestamp, winner_uuid, loser_uuid, kit, arena, reason, winner_damage, loser_damage) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement statement = this.mysqlConnection.prepareStatement(sql)) {
            statement.setLong(1, entry.timestamp());
            statement.setString(2, entry.winnerId().toString());
            statement.setString(3, entry.loserId().toString());
            statement.setString(4, safe(entry.kit()));
            statement.setString(5, safe(entry.arena()));
            statement.setString(6, safe(entry.reason()));
            statement.setDouble(7, entry.winnerDamageDealt());
            statement.setDouble(8, entry.loserDamageDealt());
            statement.executeUpdate();
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed persisting duel history row to MySQL.", exception);
        }
    }

    /**
     * The extra derived table keep_rows wraps the LIMIT subquery, because MySQL will not take
     * LIMIT directly inside an IN subquery on the table being deleted from. With a cap of 500 and
     * 501 rows, only the row with the lowest id is deleted.
     */
    private void pruneMysqlHistory(int maxHistory) {
        if (this.mysqlConnection == null) {
            return;
        }

        String table = this.mysqlTablePrefix + "duel_history";
        String sql = "DELETE FROM `" + table + "` WHERE id NOT IN (SELECT id FROM (SELECT id FROM `" + table + "` ORDER BY id DESC LIMIT ?) AS keep_rows)";

        try (PreparedStatement statement = this.mysqlConnection.prepareStatement(sql)) {
            statement.setInt(1, maxHistory);
            statement.executeUpdate();
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed pruning MySQL duel history.", exception);
        }
    }

    /**
     * The finally block clears the field even if close throws, so the service is left in YAML
     * mode.
     */
    private void closeMysql() {
        if (this.mysqlConnection == null) {
            return;
        }
        try {
            this.mysqlConnection.close();
        } catch (SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "[Stats] Failed closing MySQL connection.", exception);
        } finally {
            this.mysqlConnection = null;
        }
    }

    /**
     * Null or blank text such as "  " becomes "unknown", which satisfies the NOT NULL columns and
     * gives every entry a readable label.
     */
    private String safe(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value;
    }
}
