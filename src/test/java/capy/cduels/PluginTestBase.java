package capy.cduels;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots CDuels on the stand-in host in a fresh data folder and drives it as players do.
 */
abstract class PluginTestBase {
    /**
     * JUnit gives each test a new folder, so data carries over only through restart within one
     * test.
     */
    @TempDir
    Path folder;
    protected Host host;
    protected CDuels plugin;
    private int seen;

    protected CDuels start(String... otherPlugins) {
        host = new Host(dataFolder(), otherPlugins);
        // Each start makes a new host, so out() reads that host's output from its beginning.
        seen = 0;
        plugin = (CDuels) host.start();
        return plugin;
    }

    /** Stops the plug-in and starts it again on a new server over the same data folder. */
    protected CDuels restart(String... otherPlugins) {
        // Stopping first runs the old plug-in's onDisable before the new instance loads the same
        // data folder.
        host.stop();
        return start(otherPlugins);
    }

    @AfterEach
    void stopHost() {
        if (host != null) host.stop();
    }

    protected File dataFolder() {
        return folder.resolve("plugins/CDuels").toFile();
    }

    protected String read(String file) throws IOException {
        return Files.readString(new File(dataFolder(), file).toPath());
    }

    protected void write(String file, String text) throws IOException {
        // write can come before start, when the data folder does not exist yet.
        Files.createDirectories(dataFolder().toPath());
        Files.writeString(new File(dataFolder(), file).toPath(), text);
    }

    protected Player join(String name) {
        return host.join(name, false);
    }

    protected Player joinOp(String name) {
        return host.join(name, true);
    }

    protected void run(Player player, String line) {
        host.command(player, line);
    }

    /** The output lines printed since the last call. */
    protected List<String> out() {
        List<String> all = host.output();
        // A copy, so output added later does not change the returned list.
        List<String> fresh = List.copyOf(all.subList(seen, all.size()));
        seen = all.size();
        return fresh;
    }

    protected static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** An arena with spawn one at x=10 and spawn two at x=20 of world "world". */
    protected void arena(Player admin, String name) {
        run(admin, "/dueladmin create " + name);
        // Spawns are taken from the admin's position, so each teleport must come before its edit
        // command.
        host.teleport(admin, "world", 10, 64, 0);
        run(admin, "/dueladmin edit " + name + " playerspawn 1");
        host.teleport(admin, "world", 20, 64, 0);
        run(admin, "/dueladmin edit " + name + " playerspawn 2");
    }

    /** A kit made in the editor: the items go into slots 0, 1, ... and the save button is clicked. */
    protected void kit(Player admin, String name, Material... items) {
        run(admin, "/dueladmin kitcreate " + name);
        for (int slot = 0; slot < items.length; slot++) host.put(admin, slot, items[slot], 1);
        host.click(admin, 45);
    }

    /** challenger challenges target with the kit, target accepts, and the countdown runs out. */
    protected void duel(Player challenger, Player target, String kit) {
        run(challenger, "/duel " + target.getName() + " " + kit);
        run(target, "/duelaccept");
        host.tick(101);
    }
}
