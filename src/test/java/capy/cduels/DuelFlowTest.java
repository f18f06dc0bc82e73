/*
 * Runs whole duels through commands plus simulated ticks and damage. It covers sending and
 * accepting a challenge, the countdown and the protection it gives, recorded hits, each way a
 * match ends, denial, expiry and cancellation of requests, listings and stats, placeholders, and
 * refused challenges. setUp builds one arena and one kit with PlaceholderAPI loaded and gives each
 * player a book. That lets restored check that the kit items were swapped back for the players'
 * own. see takes the latest output and asserts that each expected text is in it.
 */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Issue 4: challenges, the countdown, the fight, its endings, requests, listings, placeholders. */
class DuelFlowTest extends PluginTestBase {
    /**
     * setUp assigns these: a is alice, who also builds the arena and the kit, and b is bob.
     */
    private Player a;
    private Player b;

    /** alice (op, at x=20 after building arena "pit") and bob (x=0.5), each holding a book; kit "basic". */
    private void setUp(String config) throws IOException {
        if (config != null) write("config.yml", config);
        start("PlaceholderAPI");
        a = joinOp("alice");
        b = join("bob");
        arena(a, "pit");
        kit(a, "basic", Material.IRON_SWORD, Material.COOKED_BEEF);
        a.getInventory().addItem(new ItemStack(Material.BOOK));
        b.getInventory().addItem(new ItemStack(Material.BOOK));
        out();
    }

    /** Asserts that the fresh output holds every text, and returns it. */
    private List<String> see(String... texts) {
        List<String> lines = out();
        for (String text : texts) assertTrue(has(lines, text), () -> "no '" + text + "' in " + lines);
        return lines;
    }

    /**
     * Lists the non-null stacks in slot order, so empty slots never appear and the kit's
     * sword-then-beef order can be compared directly.
     */
    private static List<Material> items(Player player) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).map(ItemStack::getType).toList();
    }

    /** Both players are back where they stood with their own items. */
    private void restored() {
        assertEquals(20, a.getLocation().getX());
        assertEquals(0.5, b.getLocation().getX());
        assertEquals(List.of(Material.BOOK), items(a));
        assertEquals(List.of(Material.BOOK), items(b));
    }

    @Test
    void challengeAcceptCountdownAndStart() throws IOException {
        // The start command's placeholders are filled with both names and the arena, which gives
        // the console line checked after the countdown.
        setUp("duel-start-command: 'say %player% vs %opponent% in %arena%'\n");
        // Without a kit, the command opens the kit menu, listing basic with its sword as the icon,
        // instead of sending a request.
        run(a, "/duel bob");
        see("alice [menu] Select Kit", "alice   0: IRON_SWORD \"basic\"");
        host.close(a);
        run(a, "/duel bob basic");
        see("alice: [Duels] Duel request sent to bob with kit basic.", "bob: [Duels] alice challenged you to a duel with kit basic.");
        run(b, "/duelaccept");
        // Accepting moves the challenger to x=10 and the accepter to x=20 and swaps each player's
        // book for the kit.
        assertEquals(10, a.getLocation().getX());
        assertEquals(20, b.getLocation().getX());
        assertEquals(List.of(Material.IRON_SWORD, Material.COOKED_BEEF), items(a));
        assertEquals(List.of(Material.IRON_SWORD, Material.COOKED_BEEF), items(b));
        // After 81 ticks all five countdown titles have shown but the fight has not started, so
        // the hits below land while both players are protected.
        host.tick(81);
        host.damage(a, b, 5);
        host.damage(b, a, 5);
        // Both hits are absorbed: each health line still reads 20.0 and marks the player
        // invulnerable.
        List<String> lines = see("bob [health] 20.0 (invulnerable)", "alice [health] 20.0 (invulnerable)");
        for (int s = 5; s > 0; s--) assertTrue(has(lines, "alice [title] " + s + " | Get ready") && has(lines, "bob [title] " + s + " |"));
        assertFalse(has(lines, "Fight!"));
        // The next 20 ticks reach the start: the fight message, the console start command, and
        // invulnerability removed.
        host.tick(20);
        see("alice: [Duels] Fight! Arena: pit Kit: basic", "bob: [Duels] Fight!", "CONSOLE: [Server] alice vs bob in pit");
        assertFalse(b.isInvulnerable());
    }

    @Test
    void hitsAreRecordedInHistoryStatsAndPlaceholder() throws IOException {
        setUp(null);
        duel(a, b, "basic");
        host.damage(a, b, 5);
        host.damage(b, a, 3);
        // alice's opponent is bob, who lost 5 of his 20 health, so the placeholder reads 15.0.
        assertEquals("15.0", host.papi(a, "%cd_opponent_health%"));
        run(b, "/duels leave");
        run(a, "/duels history alice");
        run(a, "/duels stats alice");
        // bob leaving gives alice the win; her history shows the 5 damage she dealt, and her stats
        // add the 3 she took.
        see("#1 WIN vs bob - basic, pit, left", "damage 5.00", "Damage dealt: 5.00", "Damage taken: 3.00");
    }

    @Test
    void lethalHitIsCancelledAndEndsTheDuel() throws IOException {
        setUp("duel-end-command: 'say %winner% beat %loser%'\n");
        // With 12 health, a 25-point hit would kill, so the hit is cancelled, health stays 12, and
        // the duel ends as a death.
        b.setHealth(12);
        duel(a, b, "basic");
        host.damage(a, b, 25);
        see("bob [health] 12.0 (damage cancelled)", "alice: [Duels] You won! alice beat bob (bob died)",
                "bob: [Duels] You lost. alice beat bob (bob died)", "alice [title] alice wins! | bob died",
                "bob [title] alice wins! | You were slain by alice", "CONSOLE: [Server] alice beat bob");
        restored();
        run(a, "/duels history bob");
        see("#1 LOSS vs alice - basic, pit, death");
    }

    @Test
    void deathLeaveAndQuitEndTheDuel() throws IOException {
        // Ending on lethal damage is off, so the 25-point hit really kills bob and the match ends
        // through the death event.
        setUp("behavior:\n  end-match-on-lethal-damage: false\n");
        duel(a, b, "basic");
        host.damage(a, b, 25);
        ended("bob died", "death");
        // The single arena is reused for each round, so each ending must free it again.
        duel(a, b, "basic");
        run(b, "/duels leave");
        ended("bob left", "left");
        duel(a, b, "basic");
        host.quit(b);
        ended("bob quit", "quit");
    }

    /**
     * History lists the newest duel first, so #1 is always the one that just ended.
     */
    private void ended(String why, String reason) {
        restored();
        run(a, "/duels history alice");
        see("alice: [Duels] You won! alice beat bob (" + why + ")", "#1 WIN vs bob - basic, pit, " + reason);
    }

    @Test
    void denyExpireAndCancelRequests() throws IOException {
        // The 2-second timeout is 40 ticks in the checks below.
        setUp("duel:\n  request-timeout-seconds: 2\n");
        run(a, "/duel bob basic");
        run(b, "/dueldeny");
        see("alice: [Duels] bob denied your duel request.", "bob: [Duels] You denied the duel request from alice.");
        run(a, "/duel bob basic");
        // Denial also works as a /duels subcommand.
        run(b, "/duels deny");
        see("alice: [Duels] bob denied your duel request.");
        run(a, "/duel bob basic");
        // One tick short of the timeout nothing expires; the 40th tick expires the request.
        host.tick(39);
        assertFalse(has(out(), "expired"));
        host.tick(1);
        see("alice: [Duels] Your duel request expired.", "bob: [Duels] The duel request you received expired.");
        run(a, "/duel bob basic");
        host.tick(20);
        // The request is cancelled 20 ticks in, and the new request below starts its own 40-tick
        // timer.
        run(a, "/duels cancel bob");
        see("alice: [Duels] You cancelled your duel request to bob.", "bob: [Duels] alice cancelled their duel request.");
        run(a, "/duel bob basic");
        // This point is 40 ticks after the cancelled request but only 20 after the new one, so any
        // expiry here would come from the stale timer.
        host.tick(20);
        assertFalse(has(out(), "expired"), "the cancelled request's timer expired the new request");
        host.tick(20);
        see("alice: [Duels] Your duel request expired.");
    }

    @Test
    void listTopStatsAndHistory() throws IOException {
        setUp(null);
        run(a, "/duels list");
        run(a, "/duels top");
        run(a, "/duels history bob");
        // With no duels or stats yet, each listing prints its empty-case line.
        see("No duels are running.", "No stats yet.", "bob has no duel history.");
        duel(a, b, "basic");
        run(a, "/duels list");
        see("Active duels (1) - page 1/1", "#1 alice vs bob - arena pit, kit basic");
        run(b, "/duels leave");
        run(a, "/duels list");
        run(a, "/duels top");
        run(a, "/duels stats alice");
        run(a, "/duels history bob");
        // After one duel that bob left, alice leads by wins, 1 to bob's 0, and 1 win in 1 battle
        // gives 100.00%.
        see("No duels are running.", "Top duelists by Wins", "#1 alice - 1", "#2 bob - 0", "Battles: 1", "Wins: 1",
                "Losses: 0", "Win rate: 100.00%", "#1 LOSS vs alice - basic, pit, left");
    }

    @Test
    void placeholders() throws IOException {
        setUp(null);
        // Seven keys are joined by |, so one call reads every value; the last key is unknown and
        // must come back as typed.
        String keys = "%cd_in_duel%|%cd_opponent%|%cd_current_kit%|%cd_total_duels%|%cd_free_arena%|%cd_stats_wins%|%cd_nope%";
        // Before any request, bob is not in a duel, opponent and kit are empty, no duels run, the
        // one arena is free and he has no wins.
        assertEquals("false|||0|1|0|%cd_nope%", host.papi(b, keys));
        // The kit is typed in upper case, yet the placeholder reports the stored name basic while
        // the request is still pending.
        run(a, "/duel bob BASIC");
        assertEquals("basic", host.papi(b, "%cd_current_kit%"));
        run(b, "/duelaccept");
        // Once accepted, one duel runs and the only arena is taken, so free arenas drop to 0.
        assertEquals("true|alice|basic|1|0|0|%cd_nope%", host.papi(b, keys));
        run(b, "/duels leave");
        // This is read for alice after bob left: the arena is free again and her win counts.
        assertEquals("false|||0|1|1|%cd_nope%", host.papi(a, keys));
    }

    @Test
    void refusedChallenges() throws IOException {
        setUp(null);
        Player c = join("carol");
        join("dave");
        // A missing name, an unknown player, oneself, and accepting with nothing pending each get
        // their own reply.
        run(a, "/duel");
        run(a, "/duel zed");
        run(a, "/duel alice");
        run(b, "/duelaccept");
        see("alice: [Duels] Usage: /duel <player> [kit]", "alice: [Duels] Player not found.",
                "alice: [Duels] You cannot duel yourself.", "bob: [Duels] You have no pending duel request.");
        // A second arena lets two duels run side by side.
        arena(a, "ring");
        run(a, "/duel bob basic");
        run(c, "/duel alice basic");
        // alice accepts carol's request and fights her, so bob's accept of alice's request fails
        // because she is busy.
        run(a, "/duelaccept");
        run(b, "/duelaccept");
        see("bob: [Duels] One of you is already in a duel.");
        // alice leaves that duel and ring is removed, leaving pit as the only arena.
        run(a, "/duels leave");
        run(a, "/dueladmin remove ring");
        run(a, "/duel bob basic");
        // A player can hold only one outgoing request at a time.
        run(a, "/duel carol basic");
        see("alice: [Duels] You already have a pending request to bob.");
        run(b, "/duelaccept");
        // With alice and bob in pit, no arena is free for carol and dave, and alice is in a duel
        // anyway.
        run(c, "/duel dave basic");
        run(c, "/duel alice basic");
        see("carol: [Duels] All arenas are busy right now.", "carol: [Duels] One of you is already in a duel.");
        // With the only kit removed, a challenge without a kit reports that there are no kits.
        run(a, "/dueladmin kitremove basic");
        run(c, "/duel dave");
        see("carol: [Duels] There are no kits.");
    }
}
