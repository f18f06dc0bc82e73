package capy.cduels;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StatsStoreTest extends PluginTestBase {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/cduels_test?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * nanoTime-based table names and cannot see another run's rows.
     */
    private final String prefix = "t" + System.nanoTime() + "_";
    private Player alice, bob;

    @AfterEach
    void dropTables() throws Exception {
        // JUnit runs this subclass @AfterEach before PluginTestBase.stopHost, so the host is
        // stopped before the tables are dropped and stopHost calls stop a second time afterwards.
        if (host != null) host.stop();
        try (Connection db = DriverManager.getConnection(URL, "cduels", "cduels"); Statement st = db.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS `" + prefix + "player_stats`, `" + prefix + "duel_history`");
        }
    }

    /** mysql.yml on the given port (0: disabled), no countdown, history cap 5 (raised to 20). */
    private void setUp(int port) throws Exception {
        // With a zero countdown, match goes straight from accept to damage without calling
        // host.tick, unlike duel in the base class, which ticks 101 times.
        write("config.yml", "duel:\n  countdown-seconds: 0\n  history-max-records: 5\ncompatibility:\n  update-check:\n    enabled: false\n");
        // Only port > 0 turns MySQL on, so setUp(0) runs on the file alone, while setUp(1) enables
        // MySQL on port 1, where the fallback test expects the connection to fail.
        write("mysql.yml", "mysql:\n  enabled: " + (port > 0) + "\n  host: 127.0.0.1\n  port: " + port
                + "\n  database: cduels_test\n  username: cduels\n  password: cduels\n  table-prefix: " + prefix + "\n");
        start();
        Player admin = joinOp("admin");
        alice = join("alice");
        bob = join("bob");
        arena(admin, "a1");
        kit(admin, "k", Material.BOW);
    }

    /** The winner challenges, hits the loser for hit, and the loser leaves. */
    private void match(Player winner, Player loser, double hit) {
        run(winner, "/duel " + loser.getName() + " k");
        run(loser, "/duelaccept");
        // A hit of 0 deals no damage, so in twoMatches alice deals 3.00 to bob and takes 0.00 from
        // him, which are the totals assertStatsAndHistory checks.
        if (hit > 0) host.damage(winner, loser, hit);
        run(loser, "/duels leave");
    }

    /** alice beats bob with a 3-point hit, then bob beats alice. */
    private void twoMatches() {
        match(alice, bob, 3);
        match(bob, alice, 0);
    }

    private void rejoin() {
        restart();
        alice = join("alice");
        bob = join("bob");
        // Drains the restart and join output so each later say call returns only its own command's
        // lines.
        out();
    }

    private List<String> say(Player player, String line) {
        run(player, line);
        return out();
    }

    private int rows(String table) throws Exception {
        try (Connection db = DriverManager.getConnection(URL, "cduels", "cduels"); Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM `" + prefix + table + "`")) {
            // COUNT(*) always yields exactly one row, so the single next() is enough.
            rs.next();
            return rs.getInt(1);
        }
    }

    private void assertStatsAndHistory() {
        List<String> stats = say(alice, "/duels stats");
        for (String line : List.of("Battles: 2", "Wins: 1", "Losses: 1", "Damage dealt: 3.00", "Damage taken: 0.00")) {
            assertTrue(has(stats, line), line);
        }
        List<String> history = say(alice, "/duels history alice");
        assertTrue(has(history, "(2)"), history::toString);
        // The bob-won match, played second, is #1 and shows as alice's LOSS, so these two lines
        // prove the history lists the newest match first; "left" records that the loser ended it
        // with /duels leave.
        assertTrue(has(history, "#1 LOSS vs bob - k, a1, left") && has(history, "#2 WIN vs bob - k, a1, left"), history::toString);
        assertTrue(has(history, "damage 3.00"), history::toString);
    }

    /** Kills the plug-in's connections, as the server's idle timeout or a restart does. */
    private void dropConnections() throws Exception {
        try (Connection db = DriverManager.getConnection(URL, "cduels", "cduels"); Statement st = db.createStatement()) {
            List<Long> ids = new ArrayList<>();
            // Every connection of user cduels except this one is listed, so the KILL loop never
            // ends its own session; the plug-in logs in as the same user.
            try (ResultSet rs = st.executeQuery("SELECT id FROM information_schema.processlist WHERE user = 'cduels' AND id <> CONNECTION_ID()")) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
            for (long id : ids) st.execute("KILL " + id);
        }
    }

    @Test
    void mysqlKeepsStatsAndNewestFirstHistoryInPrefixedTables() throws Exception {
        setUp(3306);
        match(alice, bob, 3);
        // The connections are killed between the two matches, so the row count below proves the
        // second match was still written through a new connection.
        dropConnections();
        match(bob, alice, 0);
        assertEquals(2, rows("duel_history"), "written after the connection was dropped");
        rejoin();
        // rejoin already drained out(), so the startup message is looked up in the full
        // host.output() list.
        assertTrue(has(host.output(), "[Stats] Loaded duel stats and history from MySQL."));
        assertStatsAndHistory();
        assertEquals(2, rows("player_stats"));
        assertEquals(2, rows("duel_history"));
        assertFalse(new File(dataFolder(), "duel-data.yml").exists());
    }

    @Test
    void historyIsPrunedToAtLeastTwentyRecords() throws Exception {
        setUp(3306);
        // The config asks for a cap of 5, yet 20 of the 21 records remain, while bob's 21 losses
        // show that the stats totals are not pruned along with the history.
        for (int i = 0; i < 21; i++) match(alice, bob, 0);
        assertEquals(20, rows("duel_history"));
        assertTrue(has(say(alice, "/duels history alice"), "(20)"));
        assertTrue(has(say(bob, "/duels stats"), "Losses: 21"));
    }

    @Test
    void failedConnectionFallsBackToTheFile() throws Exception {
        setUp(1);
        assertTrue(has(host.output(), "[CDuels] WARNING: [Stats] Unable to connect to MySQL."));
        assertTrue(has(host.output(), "[Stats] Loaded duel stats and history from duel-data.yml."));
        match(alice, bob, 0);
        assertTrue(read("duel-data.yml").contains(alice.getUniqueId().toString()));
    }

    @Test
    void fileKeepsStatsAndHistoryAndDropsOnlyABadRow() throws Exception {
        setUp(0);
        twoMatches();
        rejoin();
        assertStatsAndHistory();
        host.stop();
        String data = read("duel-data.yml");
        // Puts a malformed record first under history:, and assertNotEquals proves that the marker
        // was found; after the restart the same stats and two history records must load, so only
        // the bad record is skipped.
        String bad = data.replace("history:\n", "history:\n- winner: not-a-uuid\n  loser: " + alice.getUniqueId() + "\n");
        assertNotEquals(data, bad);
        write("duel-data.yml", bad);
        rejoin();
        assertStatsAndHistory();
    }
}
