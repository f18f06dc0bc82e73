/*
 * Opens and clicks the plugin's inventory menus through the test host: the paged kit chooser, the
 * read-only kit viewer, the kit editor with its layout guide, the settings menu with its toggles
 * and chat prompts, and the paged arenas-and-kits overview. startWithKits writes kits straight
 * into kits.yml so that a menu can be filled past one page. title and item read back the open
 * menu. emptyInventory checks that no menu item ended up in the player's own inventory.
 */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.*;

import host.HostInventory;
import host.HostPlayer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MenuTest extends PluginTestBase {
    private Player admin;

    /** kits.yml with kits k0..k(n-1), each an iron sword, then the start, an admin and an arena. */
    private void startWithKits(int n) throws Exception {
        StringBuilder yml = new StringBuilder("kits:\n");
        // Each kit is a single iron sword in Bukkit's serialized ItemStack form, marked by the ==
        // key.
        for (int i = 0; i < n; i++) yml.append("  k").append(i).append(": {storage: [{'==': org.bukkit.inventory.ItemStack, type: IRON_SWORD, amount: 1}]}\n");
        write("kits.yml", yml.toString());
        start();
        admin = joinOp("admin");
        arena(admin, "a1");
        out();
    }

    private static String title(Player p) {
        HostInventory menu = ((HostPlayer) p).getOpenMenu();
        // Strips section-sign colour codes so titles compare as plain text.
        return menu == null ? null : menu.getTitle().replaceAll("§.", "");
    }

    private static String item(Player p, int slot) {
        var item = ((HostPlayer) p).getOpenMenu().getItem(slot);
        return item == null ? null : item.getType().name();
    }

    private static boolean emptyInventory(Player p) {
        // A menu item taken by a click would show up here.
        return java.util.Arrays.stream(p.getInventory().getContents()).allMatch(i -> i == null);
    }

    @Test
    void kitMenuChallengesByKitItemAndPages() throws Exception {
        // 46 kits overflow a page of 45, so kit k45 sits alone on page 2.
        startWithKits(46);
        Player alice = join("alice"), bob = join("bob");
        run(alice, "/duel bob");
        // A click on 46 leaves the menu open, while 49 closes it.
        host.click(alice, 46);
        assertEquals("Select Kit", title(alice));
        host.click(alice, 49);
        assertNull(title(alice));
        run(alice, "/duel bob");
        // 53 goes to page 2 and 45 comes back to page 1, where the arrow in 53 shows that a next
        // page exists.
        host.click(alice, 53);
        host.click(alice, 45);
        assertEquals("ARROW", item(alice, 53));
        host.click(alice, 53);
        // Paging alone sends no challenge.
        assertFalse(has(out(), "challenge"));
        // On page 2, slot 0 holds k45; clicking it sends the challenge and closes the menu.
        host.click(alice, 0);
        assertNull(title(alice));
        assertTrue(emptyInventory(alice));
        assertTrue(has(out(), "bob: [Duels] alice challenged you to a duel with kit k45"));
    }

    @Test
    void kitViewerShowsRequestedKitReadOnly() throws Exception {
        startWithKits(1);
        Player alice = join("alice"), bob = join("bob");
        run(alice, "/duel bob k0");
        // bob views the kit named in the request he received.
        run(bob, "/duels viewkit");
        assertEquals("Kit: k0", title(bob));
        // Clicking the item leaves it in the menu and out of bob's inventory.
        host.click(bob, 0);
        assertEquals("IRON_SWORD", item(bob, 0));
        assertTrue(emptyInventory(bob));
        // 45 closes the viewer.
        host.click(bob, 45);
        assertNull(title(bob));
    }

    @Test
    void kitEditorSavesThroughTheLayoutGuide() throws Exception {
        startWithKits(0);
        run(admin, "/dueladmin kitcreate sword.v2");
        host.put(admin, 0, Material.IRON_SWORD, 1);
        host.put(admin, 42, Material.BOW, 1);
        // Slot 42 does not keep what is placed there: the bow is gone and the gray pane remains.
        assertEquals("GRAY_STAINED_GLASS_PANE", item(admin, 42));
        // 41 opens the layout guide, and 45 returns to the editor with the sword still in slot 0.
        host.click(admin, 41);
        assertEquals("Kit Layout Guide", title(admin));
        host.click(admin, 45);
        assertEquals("Kit Editor: sword.v2", title(admin));
        assertEquals("IRON_SWORD", item(admin, 0));
        // Slot 36 is stored as the helmet, which the pattern over kits.yml checks after the
        // restart.
        host.put(admin, 36, Material.IRON_HELMET, 1);
        out();
        // In the editor, 45 saves the kit and closes the menu.
        host.click(admin, 45);
        assertTrue(has(out(), "Kit sword.v2 saved."));
        assertNull(title(admin));

        restart();
        String kits = read("kits.yml");
        assertTrue(kits.contains("IRON_SWORD"), kits);
        assertTrue(kits.matches("(?s).*helmet:\\s+==: \\S+\\s+type: IRON_HELMET.*"), kits);
        admin = joinOp("admin");
        join("bob");
        // The kit menu shows the saved sword in slot 0.
        run(admin, "/duel bob");
        assertEquals("IRON_SWORD", item(admin, 0));

        run(admin, "/dueladmin kitedit sword.v2");
        host.click(admin, 41);
        // 49 in the layout guide closes the menu without going back to the editor.
        host.click(admin, 49);
        assertNull(title(admin));
    }

    @Test
    void kitEditorCloseSavesCancelDiscardsAndKitCommands() throws Exception {
        startWithKits(0);
        run(admin, "/dueladmin kitcreate a");
        host.put(admin, 0, Material.BOW, 1);
        // Closing the editor saves kit a, while 49 below discards kit b, so b never reaches
        // kits.yml.
        host.close(admin);
        run(admin, "/dueladmin kitcreate b");
        host.put(admin, 0, Material.BOW, 1);
        host.click(admin, 49);
        List<String> lines = out();
        assertTrue(has(lines, "Kit a saved."));
        assertTrue(has(lines, "Changes to kit b discarded."));
        assertFalse(read("kits.yml").contains("  b:"));

        // An unknown kit prints an error and opens no editor.
        run(admin, "/dueladmin kitedit nope");
        assertTrue(has(out(), "Kit not found."));
        assertNull(title(admin));
        run(admin, "/dueladmin kitedit a");
        assertEquals("BOW", item(admin, 0));
        host.click(admin, 49);
        run(admin, "/dueladmin kitremove a");
        assertTrue(has(out(), "Kit a removed."));
        assertFalse(read("kits.yml").contains("  a:"));
    }

    @Test
    void settingsMenuTogglesModesAndReload() throws Exception {
        startWithKits(0);
        run(join("bob"), "/duelsadmin");
        assertTrue(has(out(), "bob: [Duels] You do not have permission"));
        run(admin, "/duelsadmin");
        assertEquals("Duels Settings", title(admin));
        // /dueladmin settings opens the same menu as /duelsadmin.
        run(admin, "/dueladmin settings");
        // Each slot is paired with the behaviour key it flips; each key starts enabled, so one
        // click writes false.
        String[][] toggles = {{"10", "clear-inventory-before-duel"}, {"12", "end-match-on-quit"},
            {"14", "end-match-on-lethal-damage"}, {"16", "keep-scoreboard-hidden"}};
        for (String[] t : toggles) {
            host.click(admin, Integer.parseInt(t[0]));
            assertTrue(read("config.yml").contains(t[1] + ": false"), t[1]);
        }
        assertTrue(has(out(), "Keep scoreboard hidden: Disabled"));
        // Slot 32 cycles the arena selection mode in this order, ending on random.
        for (String mode : new String[] {"round-robin", "first-ready", "random"}) {
            host.click(admin, 32);
            assertTrue(read("config.yml").contains("arena-selection: " + mode), mode);
        }
        assertTrue(has(out(), "Arena selection: Random"));
        // messages.yml is edited on disk; clicking 34 reloads it, and the settings menu is open
        // again afterwards.
        write("messages.yml", read("messages.yml").replace("Some settings", "Reloaded settings"));
        host.click(admin, 34);
        assertTrue(has(out(), "Reloaded settings"));
        assertEquals("Duels Settings", title(admin));
    }

    @Test
    void settingsValuesAreTypedInChat() throws Exception {
        startWithKits(0);
        join("bob");
        run(admin, "/dueladmin settings");
        // 30 closes the menu and asks for the countdown in chat.
        host.click(admin, 30);
        assertNull(title(admin));
        host.chat(admin, "abc");
        // The chat listener handles input one tick later, so each line is followed by a tick
        // before the next one.
        host.tick(1);
        host.chat(admin, "99");
        host.tick(1);
        host.chat(admin, "7");
        host.tick(1);
        List<String> lines = out();
        // While the admin is being asked, their chat lines are withheld from bob.
        assertFalse(has(lines, "bob: <admin>"));
        assertTrue(has(lines, "abc is not a whole number."));
        assertTrue(has(lines, "The countdown must be between 0 and 60"));
        assertTrue(has(lines, "Countdown set to 7 seconds."));
        // A non-number and an out-of-range value each print an error and ask again, giving three
        // prompts for three lines.
        assertEquals(3, lines.stream().filter(l -> l.contains("Type the countdown")).count());
        assertTrue(read("config.yml").contains("countdown-seconds: 7"));
        // 28 asks for the request timeout; answering cancel leaves it at 60.
        host.click(admin, 28);
        host.chat(admin, "cancel");
        host.tick(1);
        assertTrue(has(out(), "Input cancelled."));
        assertTrue(read("config.yml").contains("request-timeout-seconds: 60"));
        // With no prompt open, chat reaches bob again.
        host.chat(admin, "hi");
        assertTrue(has(out(), "bob: <admin> hi"));
    }

    @Test
    void overviewListsArenasAndKitsInPages() throws Exception {
        // 45 kits plus the one arena make 46 entries: page 1 shows the arena and k0 to k43, and
        // page 2 shows only k44.
        startWithKits(45);
        run(admin, "/dueladmin settings");
        host.click(admin, 40);
        assertEquals("Arenas & Kits", title(admin));
        assertEquals("PAPER", item(admin, 0));
        // Slot 44 holds the 45th entry, which is a kit.
        assertEquals("IRON_SWORD", item(admin, 44));
        host.click(admin, 53);
        assertEquals("IRON_SWORD", item(admin, 0));
        // The last page has no next arrow.
        assertNull(item(admin, 53));
        host.click(admin, 45);
        assertEquals("PAPER", item(admin, 0));
        // 48 goes back to the settings menu; 49 in the overview closes it.
        host.click(admin, 48);
        assertEquals("Duels Settings", title(admin));
        host.click(admin, 40);
        host.click(admin, 49);
        assertNull(title(admin));
        assertTrue(emptyInventory(admin));
    }
}
