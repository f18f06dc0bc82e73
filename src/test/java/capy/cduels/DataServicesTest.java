/*
 * Drives the plugin through a test host to check that arenas are saved and reloaded, that admin
 * commands refuse bad input, that messages fill placeholders, that a duel's end gives each player
 * back their state, that the update check reports each outcome, and that spectating obeys a
 * WorldGuard region. Each test starts the plugin and issues commands as joined players. It then
 * checks the chat and log lines it collected, along with the files in the data folder. The fight
 * helper builds an arena and a kit and starts a duel for the tests that need one running.
 */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class DataServicesTest extends PluginTestBase {
    /** Waits for the update check, so its log line is not mixed into later output. */
    @Override
    protected CDuels start(String... otherPlugins) {
        CDuels started = super.start(otherPlugins);
        host.awaitAsync();
        return started;
    }

    @Test
    void arenasAreCreatedListedEditedRemovedAndReloaded() throws Exception {
        start();
        Player admin = joinOp("admin");
        host.teleport(admin, "nether", 1, 70, 2);
        // Names are matched without regard to case: later edits use pIT and PIT, yet the replies
        // and the list still say Pit as it was typed.
        run(admin, "/dueladmin create Pit");
        run(admin, "/dueladmin list");
        List<String> lines = out();
        assertTrue(has(lines, "admin: [Duels] Arena Pit created."), lines::toString);
        assertTrue(has(lines, "admin:  - Pit [incomplete]"), lines::toString);
        // This is checked straight after create, before any restart, so the file must be written
        // at once.
        assertTrue(read("arenas.yml").contains("Pit"), "saved at once");

        host.teleport(admin, "nether", 5, 71, -3);
        // Only spawn 2 is set here, so spawn1 must still be absent and the world must be nether,
        // taken from the admin's location.
        run(admin, "/dueladmin edit pIT playerspawn 2");
        assertTrue(has(out(), "admin: [Duels] Spawn 2 of arena Pit set to your location."));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dataFolder(), "arenas.yml"));
        assertEquals("nether", saved.getString("arenas.Pit.world"));
        Location two = saved.getLocation("arenas.Pit.spawn2");
        assertEquals(List.of("nether", 5.0, 71.0, -3.0), List.of(two.getWorld().getName(), two.getX(), two.getY(), two.getZ()));
        assertNull(saved.getLocation("arenas.Pit.spawn1"));
        run(admin, "/dueladmin edit PIT playerspawn 1");
        // The name holds a dot, yet it must list as v1.8 after the restart, although Bukkit
        // configuration paths use a dot as their separator.
        run(admin, "/dueladmin create v1.8");

        // With both spawns set, Pit reads as ready after the restart, while v1.8 has no spawns and
        // stays incomplete.
        restart();
        admin = joinOp("admin");
        run(admin, "/dueladmin list");
        lines = out();
        assertTrue(has(lines, "admin:  - Pit [ready]") && has(lines, "admin:  - v1.8 [incomplete]"), "kept over a restart");

        // The file is replaced on disk, so the reload must take the disk contents over memory:
        // Disk appears and Pit is gone.
        write("arenas.yml", "arenas:\n  Disk:\n    world: world\n");
        run(admin, "/dueladmin reload");
        run(admin, "/dueladmin list");
        lines = out();
        assertTrue(has(lines, "admin: [Duels] Configuration reloaded."), lines::toString);
        assertTrue(has(lines, "admin:  - Disk [incomplete]"), lines::toString);
        assertFalse(has(lines, "Pit"), lines::toString);

        // Upper-case DISK removes the arena named Disk, and the removal reaches arenas.yml at
        // once.
        run(admin, "/dueladmin remove DISK");
        run(admin, "/dueladmin list");
        lines = out();
        assertTrue(has(lines, "removed."), lines::toString);
        assertTrue(has(lines, "admin: [Duels] There are no arenas."), lines::toString);
        assertFalse(read("arenas.yml").contains("Disk"));
    }

    @Test
    void dueladminRejectsBadInput() {
        start();
        Player admin = joinOp("admin");
        Player alice = join("alice");
        arena(admin, "pit");
        // This drops the lines gathered so far, so each exact-match check below sees only the
        // reply to one command.
        out();
        for (String line : List.of("edit nope playerspawn 1", "remove nope")) {
            run(admin, "/dueladmin " + line);
            assertEquals(List.of("admin: [Duels] Arena not found."), out(), line);
        }
        // Each line is malformed in one way: no subcommand, a missing name or spawn number, an
        // unknown field, a spawn number outside 1..2 such as 0 or 3, or a value that is not a
        // number.
        for (String line : List.of("", "create", "remove", "edit pit playerspawn", "edit pit spawn 1", "edit pit playerspawn 0", "edit pit playerspawn 3", "edit pit playerspawn x")) {
            run(admin, "/dueladmin " + line);
            assertTrue(has(out(), "admin: [Duels] Usage: /dueladmin"), line);
        }
        run(alice, "/dueladmin create mine");
        assertEquals(List.of("alice: [Duels] You do not have permission to do that."), out());
        // The console gets its own refusal, distinct from the permission reply a non-op player
        // receives.
        host.command(host.console(), "dueladmin create mine");
        assertEquals(List.of("CONSOLE: [Duels] Only players can use this command."), out());
        // The list still shows only pit as ready and has no arena named mine, so none of the
        // refused commands changed data.
        run(admin, "/dueladmin list");
        assertEquals(List.of("admin: [Duels] Arenas:", "admin:  - pit [ready]"), out(), "nothing changed");
    }

    @Test
    void messagesFillPlaceholdersColoursAndSkipEmptyOnes() throws Exception {
        // This gives a custom prefix with colour codes, an arena-created line that uses %prefix%
        // and %arena%, and an empty list header. The expected output has the prefix filled in, no
        // colour codes and no header line at all.
        write("messages.yml", "prefix: '&7[X] '\narena-created: '%prefix%&aMade &f%arena%'\narena-list-header: ''\n");
        start();
        Player admin = joinOp("admin");
        out();
        run(admin, "/dueladmin create Foo");
        run(admin, "/dueladmin list");
        assertEquals(List.of("admin: [X] Made Foo", "admin:  - Foo [incomplete]"), out());
    }

    @Test
    void duelEndRestoresEachPlayersState() {
        start();
        Player alice = join("alice");
        Player bob = join("bob");
        // items is read again after the duel, so the checks below rely on it reflecting alice's
        // current inventory.
        PlayerInventory items = alice.getInventory();
        items.setItem(3, new ItemStack(Material.GOLDEN_APPLE, 5));
        items.setHelmet(new ItemStack(Material.IRON_HELMET));
        items.setItemInOffHand(new ItemStack(Material.SHIELD));
        host.teleport(alice, "lobby", 100, 70, -5);
        alice.setGameMode(GameMode.CREATIVE);
        alice.setHealth(13);
        alice.setFoodLevel(7);
        alice.setSaturation(2F);

        // During the duel alice holds the kit sword in slot 0, stands on spawn x=10 and is in
        // survival mode, so each value checked later differs from her saved one.
        fight(alice, bob);
        assertEquals(Material.IRON_SWORD, items.getItem(0).getType());
        assertEquals(10.0, alice.getLocation().getX());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // Leaving ends the duel. Every value set above, down to health 13, food 7 and saturation
        // 2, must come back, and the kit sword must be gone.
        run(alice, "/duels leave");

        assertNull(items.getItem(0));
        assertEquals(Material.GOLDEN_APPLE, items.getItem(3).getType());
        assertEquals(5, items.getItem(3).getAmount());
        assertEquals(Material.IRON_HELMET, items.getHelmet().getType());
        assertEquals(Material.SHIELD, items.getItemInOffHand().getType());
        Location at = alice.getLocation();
        assertEquals(List.of("lobby", 100.0, 70.0, -5.0), List.of(at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(13.0, alice.getHealth());
        assertEquals(7, alice.getFoodLevel());
        assertEquals(2F, alice.getSaturation());
        // bob is checked as well, so the restore cannot have applied alice's saved place to both
        // players.
        assertEquals(0.5, bob.getLocation().getX(), "bob gets his own place back");
        assertNull(bob.getInventory().getItem(0));
    }

    @Test
    void updateCheckReportsNewerSameFailedAndDisabled() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda see a value that the test changes between
        // checks.
        String[] latest = {"9.9.9"};
        // Every request to /v is answered with the current version string as the whole body.
        web.createContext("/v", exchange -> {
            byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/v";
            // 9.9.9 is reported as newer in both the help status line and a console warning.
            assertUpdate(true, url, "Updates: New version: 9.9.9", "[CDuels] WARNING: A new CDuels version is available: 9.9.9");
            // This body is expected to count as up to date, with no warning logged.
            latest[0] = "1.0.0-beta";
            assertUpdate(true, url, "Updates: Up to date", null);
            // An empty URL makes the request fail, which logs a failure warning; the help line is
            // not checked here.
            assertUpdate(true, "", null, "[CDuels] WARNING: Update check failed");
            // With the check disabled, the help line says so and no new-version warning appears.
            assertUpdate(false, url, "Updates: Update check disabled", null);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            web.stop(0);
        }
    }

    /**
     * Restarts the plugin with the given update-check settings, runs /duels help as a fresh
     * player, and checks the help status line and the log. A null log means no new-version warning
     * may appear.
     */
    private void assertUpdate(boolean enabled, String url, String help, String log) throws Exception {
        // The plugin may still be running from the previous call; stopping it lets start read the
        // rewritten config.yml.
        if (host != null) host.stop();
        write("config.yml", "compatibility:\n  update-check:\n    enabled: " + enabled + "\n    url: '" + url + "'\n");
        start();
        run(join("alice"), "/duels help");
        List<String> lines = out();
        if (help != null) assertTrue(has(lines, "alice: [Duels] " + help), lines::toString);
        if (log != null) assertTrue(has(lines, log), lines::toString);
        else assertFalse(has(lines, "WARNING: A new"), lines::toString);
    }

    @Test
    void spectateNeedsWorldGuardWhenARegionIsSet() throws Exception {
        // A region is configured but WorldGuard is not loaded, so spectating must be refused and
        // carol's game mode left alone.
        write("config.yml", "spectate:\n  worldguard:\n    region: Stands\n");
        start();
        Player carol = join("carol");
        fight(join("alice"), join("bob"));
        out();
        run(carol, "/duels spectate alice");
        assertEquals(List.of("carol: [Duels] Spectating needs WorldGuard, which is not installed."), out());
        assertEquals(GameMode.SURVIVAL, carol.getGameMode());
    }

    @Test
    void spectateOnlyFromTheRegionAndStopReturns() throws Exception {
        write("config.yml", "spectate:\n  worldguard:\n    region: Stands\n");
        start("WorldGuard");
        // The region is registered as stands while config.yml names Stands; spectating from inside
        // it must still succeed.
        host.region("stands", "world", -5, 60, -5, 5, 70, 5);
        Player carol = join("carol");
        fight(join("alice"), join("bob"));
        // This point lies outside the box spanning -5..5 on x and z, so the request is refused and
        // carol is not moved.
        host.teleport(carol, "world", 50, 64, 50);
        out();
        run(carol, "/duels spectate alice");
        assertEquals(List.of("carol: [Duels] You must stand in region Stands to spectate."), out());
        assertEquals(50.0, carol.getLocation().getX());

        // She is now inside the box and in adventure mode, so both her spot and her mode can be
        // checked when she is returned.
        host.teleport(carol, "world", 1, 64, 2);
        carol.setGameMode(GameMode.ADVENTURE);
        run(carol, "/duels spectate alice");
        assertTrue(has(out(), "carol: [Duels] Spectating alice in arena pit."));
        assertEquals(GameMode.SPECTATOR, carol.getGameMode());
        Location at = carol.getLocation();
        // The expected x=15 lies midway between the arena's spawns at x=10 and x=20.
        assertEquals(List.of(15.0, 66.0, 0.0), List.of(at.getX(), at.getY(), at.getZ()));

        run(carol, "/duels stopspectate");
        assertEquals(List.of("carol: [Duels] You stopped spectating."), out());
        at = carol.getLocation();
        assertEquals(List.of(1.0, 64.0, 2.0), List.of(at.getX(), at.getY(), at.getZ()));
        assertEquals(GameMode.ADVENTURE, carol.getGameMode());

        // Quitting while spectating must also put her back at the stored place, in the stored
        // mode.
        run(carol, "/duels spectate alice");
        host.quit(carol);
        assertEquals(GameMode.ADVENTURE, carol.getGameMode(), "a spectator who quits is returned");
        assertEquals(1.0, carol.getLocation().getX());
        Player dave = join("dave");
        run(dave, "/duels spectate alice");
        // Stopping the plugin returns a spectator who is still watching, which puts dave back in
        // survival.
        host.stop();
        assertEquals(GameMode.SURVIVAL, dave.getGameMode(), "so is one at shutdown");
    }

    /** An admin builds arena "pit" (spawns x=10 and x=20) and kit "basic" (an iron sword); a and b fight in it. */
    private void fight(Player a, Player b) {
        Player admin = joinOp("admin");
        arena(admin, "pit");
        kit(admin, "basic", Material.IRON_SWORD);
        duel(a, b, "basic");
    }
}
