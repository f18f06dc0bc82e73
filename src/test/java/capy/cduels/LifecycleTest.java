/*
 * Checks the plugin's start and stop. It covers defaults being created while edited files are
 * kept, startup logging of counts and feature flags, the placeholder expansion depending on
 * PlaceholderAPI and on config, each command answering and tab-completing, and a stop in the
 * middle of a duel restoring both players while stats survive a restart.
 */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestBase {

    private void logs(String... lines) {
        List<String> log = out();
        // Each expected line must appear after the fixed startup prefix.
        for (String line : lines) assertTrue(has(log, "[CDuels] [Startup] " + line), line + " in " + log);
    }

    private void says(Player player, String line, String text) {
        run(player, line);
        assertTrue(has(out(), player.getName() + ": " + text), line);
    }

    @Test
    void enableCopiesDefaultsKeepsEditsAndLogsWhatLoaded() throws Exception {
        // messages.yml is written before the first start, so the plugin must leave it exactly as
        // written, as the check below shows.
        write("messages.yml", "usage-duel: Edited usage\n");
        write("config.yml", "duel:\n  leaderboard-command-enabled: false\ncompatibility:\n  update-check:\n    enabled: false\n");
        start();
        for (String file : List.of("config.yml", "messages.yml", "menu.yml", "arenas.yml", "kits.yml", "mysql.yml")) {
            assertTrue(new File(dataFolder(), file).length() > 0, file);
        }
        assertEquals("usage-duel: Edited usage\n", read("messages.yml"));
        // The startup log reflects the edited config: both the update check and the leaderboard
        // commands report false.
        logs("Loaded arenas: 0 (ready: 0)", "Loaded kits: 0", "PlaceholderAPI present: false",
                "Update-check enabled: false", "Leaderboard commands enabled: false");
        Player admin = joinOp("admin");
        says(admin, "/duel", "Edited usage");
        // a1 gets both spawns from the arena helper while a2 is created bare, so after the restart
        // two arenas load, one of them ready.
        arena(admin, "a1");
        run(admin, "/dueladmin create a2");
        kit(admin, "k", Material.BOW);
        restart("PlaceholderAPI");
        logs("Loaded arenas: 2 (ready: 1)", "Loaded kits: 1", "PlaceholderAPI present: true");
    }

    @Test
    void placeholderExpansionOnlyWithPlaceholderApiAllowed() throws Exception {
        start("PlaceholderAPI");
        // With PlaceholderAPI loaded, the expansion answers, here with 0 kits.
        assertEquals("0", host.papi(join("admin"), "%cd_total_kits%"));
        restart();
        // Without PlaceholderAPI, the placeholder comes back untouched.
        assertEquals("%cd_total_kits%", host.papi(join("admin"), "%cd_total_kits%"));
        // Turning the placeholderapi option off keeps the placeholder untouched even when
        // PlaceholderAPI is present.
        write("config.yml", "compatibility:\n  placeholderapi: false\n");
        restart("PlaceholderAPI");
        assertEquals("%cd_total_kits%", host.papi(join("admin"), "%cd_total_kits%"));
    }

    @Test
    void everyCommandAnswersAndTabCompletesThroughItsExecutor() {
        start();
        Player admin = joinOp("admin"), alice = join("alice");
        join("bob");
        arena(admin, "Arena1");
        kit(admin, "basic", Material.BOW);
        out();
        says(alice, "/duel", "[Duels] Usage: /duel");
        says(alice, "/duels", "[Duels] CDuels help");
        says(alice, "/duelaccept", "[Duels] You have no pending duel request.");
        says(alice, "/dueldeny", "[Duels] You have no pending duel request.");
        says(alice, "/dueladmin", "[Duels] You do not have permission");
        says(alice, "/duelsadmin", "[Duels] You do not have permission");
        // Player names for /duel leave out the sender alice and match regardless of case, as B
        // finds bob.
        assertEquals(List.of("admin", "bob"), host.tab(alice, "/duel "));
        assertEquals(List.of("bob"), host.tab(alice, "/duel B"));
        // The third word completes kit names.
        assertEquals(List.of("basic"), host.tab(alice, "/duel bob b"));
        assertEquals(List.of("stats", "stopspectate"), host.tab(alice, "/duels st"));
        assertEquals(List.of("kitcreate", "kitedit", "kitremove"), host.tab(admin, "/dueladmin k"));
        assertEquals(List.of("Arena1"), host.tab(admin, "/dueladmin edit a"));
        assertEquals(List.of("basic"), host.tab(admin, "/dueladmin kitremove "));
        // Commands that take no arguments offer nothing to complete.
        for (String command : List.of("/duelaccept ", "/dueldeny ", "/duelsadmin ")) {
            assertEquals(List.of(), host.tab(admin, command), command);
        }
    }

    @Test
    void disableEndsActiveDuelRestoresPlayersAndKeepsData() {
        start();
        Player admin = joinOp("admin"), alice = join("alice"), bob = join("bob");
        arena(admin, "a1");
        kit(admin, "k", Material.DIAMOND_SWORD);
        alice.getInventory().setItem(0, new ItemStack(Material.GOLDEN_APPLE, 3));
        host.teleport(alice, "world", 100, 64, 100);
        host.teleport(bob, "world", -50, 64, 0);
        duel(alice, bob, "k");
        assertEquals(Material.DIAMOND_SWORD, alice.getInventory().getItem(0).getType());
        assertEquals(10, alice.getLocation().getX());
        // Stopping the plugin mid-duel ends the match, gives each player back their items and
        // place, and messages them.
        host.stop();
        assertEquals(Material.GOLDEN_APPLE, alice.getInventory().getItem(0).getType());
        assertNull(bob.getInventory().getItem(0));
        assertEquals(100, alice.getLocation().getX());
        assertEquals(-50, bob.getLocation().getX());
        assertTrue(has(out(), "alice: [Duels] You"));
        // After the restart, alice's one battle is still counted and kit k can still be requested.
        start();
        alice = join("alice");
        join("bob");
        says(alice, "/duels stats", "[Duels] Battles: 1");
        says(alice, "/duel bob k", "[Duels] Duel request sent to bob with kit k.");
    }
}
