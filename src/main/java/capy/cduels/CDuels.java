/*
 * Plugin entry point that builds each service once in onEnable and hands the same instances to
 * every command and listener, so they all share one set of message, menu, arena, kit, stats and
 * duel state. The order of construction matters: the stats service is loaded before the duel
 * manager receives it, and commands and listeners are registered only once every service exists.
 * onDisable tears down in a fixed order: duel manager, then arena and kit saves, then stats.
 * Update-check results are kept in fields that the getters expose to the rest of the plugin.
 */
package capy.cduels;

import capy.cduels.command.DuelAcceptCommand;
import capy.cduels.command.DuelAdminCommand;
import capy.cduels.command.DuelCommand;
import capy.cduels.command.DuelDenyCommand;
import capy.cduels.command.DuelsAdminCommand;
import capy.cduels.command.DuelsCommand;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.DuelStatsService;
import capy.cduels.data.KitManager;
import capy.cduels.data.MenuService;
import capy.cduels.data.MessageService;
import capy.cduels.data.UpdateChecker;
import capy.cduels.duel.DuelManager;
import capy.cduels.gui.KitEditorListener;
import capy.cduels.gui.KitMenuListener;
import capy.cduels.listener.DuelMatchListener;
import capy.cduels.listener.SettingsChatInputListener;
import capy.cduels.placeholder.CDuelsExpansion;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public class CDuels extends JavaPlugin {
    private MessageService messageService;
    private MenuService menuService;
    private ArenaManager arenaManager;
    private KitManager kitManager;
    private DuelManager duelManager;
    private DuelStatsService duelStatsService;
    private UpdateChecker updateChecker;
    /**
     * These are written by startUpdateCheck and by the check's callback. They are volatile so that
     * a value written on the callback's thread is seen by any thread reading the getters, without
     * locking.
     */
    private volatile boolean updateCheckEnabled;
    private volatile boolean updateCheckCompleted;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    /**
     * Read once in onEnable and never re-read; the reload subcommand in DuelAdminCommand calls
     * reloadConfig but does not touch this field, so a change needs a restart, as the startup log
     * states.
     */
    private volatile boolean leaderboardCommandEnabled;

    @Override
    public void onEnable() {
        long startAt = System.currentTimeMillis();
        Logger log = getLogger();
        log.info("==================================================");
        log.info("CDuels v" + getDescription().getVersion() + " is starting...");
        log.info("Server: " + Bukkit.getName() + " " + Bukkit.getVersion());
        log.info("Java: " + System.getProperty("java.version"));
        log.info("==================================================");
        log.info("[Startup] Loading configuration and data files...");

        // With replace set to false, each bundled file is copied into the data folder only when it
        // is not already there, so edits made on the server survive restarts.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("menu.yml", false);
        saveResource("arenas.yml", false);
        saveResource("kits.yml", false);
        saveResource("mysql.yml", false);

        messageService = new MessageService(this);
        menuService = new MenuService(this);
        arenaManager = new ArenaManager(this);
        kitManager = new KitManager(this, menuService);
        duelStatsService = new DuelStatsService(this);
        // Loaded before DuelManager is constructed, so the duel manager is handed a stats service
        // whose data is already in memory.
        duelStatsService.load();
        duelManager = new DuelManager(this, arenaManager, kitManager, messageService, menuService, duelStatsService);
        updateChecker = new UpdateChecker(this);
        leaderboardCommandEnabled = getConfig().getBoolean("duel.leaderboard-command-enabled", true);

        int arenas = arenaManager.getArenas().size();
        // An arena counts as ready only when both spawns are set. For example, three arenas where
        // one lacks spawn two log "Loaded arenas: 3 (ready: 2)".
        int readyArenas = (int) arenaManager.getArenas().stream().filter(a -> a.getSpawnOne() != null && a.getSpawnTwo() != null).count();
        int kits = kitManager.getKitNames().size();
        log.info("[Startup] Loaded arenas: " + arenas + " (ready: " + readyArenas + ")");
        log.info("[Startup] Loaded kits: " + kits);
        log.info("[Startup] PlaceholderAPI present: " + getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"));
        log.info("[Startup] Update-check enabled: " + getConfig().getBoolean("compatibility.update-check.enabled", true));
        log.info("[Startup] Leaderboard commands enabled: " + leaderboardCommandEnabled + " (restart required to apply changes)");

        registerPlaceholderExpansion();
        startUpdateCheck();
        registerCommands();
        getServer().getPluginManager().registerEvents(new KitMenuListener(this, duelManager, kitManager, messageService), this);
        getServer().getPluginManager().registerEvents(new KitEditorListener(kitManager, messageService), this);
        getServer().getPluginManager().registerEvents(new SettingsChatInputListener(this, duelManager), this);
        getServer().getPluginManager().registerEvents(new DuelMatchListener(this, duelManager, messageService), this);
        // This measures only the time since the start of onEnable, so it covers file copying,
        // loading, and registration, but not anything the update check does later.
        long took = System.currentTimeMillis() - startAt;
        log.info("[Startup] Commands registered: /duel, /duels, /duelaccept, /dueldeny, /dueladmin, /duelsadmin");
        log.info("[Startup] Listeners registered: kit-menu, kit-editor, settings-chat-input, duel-match");
        log.info("[Startup] CDuels is ready in " + took + "ms.");
        log.info("==================================================");
    }

    @Override
    public void onDisable() {
        getLogger().info("[Shutdown] Saving active duel and data state...");
        // Each service is null-checked because onDisable can run after onEnable failed partway,
        // leaving later fields unassigned.
        if (duelManager != null) {
            // The duel manager is shut down first and stats last. The duel manager was built with
            // the stats service, so this order keeps that service open until the duel manager has
            // finished.
            duelManager.shutdown();
        }
        if (arenaManager != null) {
            arenaManager.save();
        }
        if (kitManager != null) {
            kitManager.save();
        }
        if (duelStatsService != null) {
            duelStatsService.shutdown();
        }
        getLogger().info("[Shutdown] CDuels disabled cleanly.");
    }

    private void registerCommands() {
        register("duel", new DuelCommand(this, duelManager, kitManager, messageService));
        register("duels", new DuelsCommand(this, duelManager, messageService));
        register("duelaccept", new DuelAcceptCommand(this, duelManager, messageService));
        register("dueldeny", new DuelDenyCommand(this, duelManager, messageService));
        register("dueladmin", new DuelAdminCommand(this, arenaManager, kitManager, duelManager, messageService));
        register("duelsadmin", new DuelsAdminCommand(this, duelManager, messageService));
    }

    /**
     * The same object serves as both executor and tab completer. A name missing from plugin.yml is
     * logged and skipped, so the remaining commands still register.
     */
    private void register(String name, TabExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command '" + name + "' is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerPlaceholderExpansion() {
        // The expansion is registered only when the config flag (default true) is on and
        // PlaceholderAPI is enabled; otherwise the method returns without logging.
        if (!getConfig().getBoolean("compatibility.placeholderapi", true)) {
            return;
        }
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        new CDuelsExpansion(this).register();
    }

    private void startUpdateCheck() {
        // State is reset before checking, and latestVersion starts as the installed version, so
        // getters report "no update, current version" until a result arrives.
        updateCheckEnabled = getConfig().getBoolean("compatibility.update-check.enabled", true);
        updateCheckCompleted = false;
        updateAvailable = false;
        latestVersion = getDescription().getVersion();
        if (!updateCheckEnabled) {
            // When the check is disabled it is marked completed at once, so readers treat it as
            // finished with no update rather than still pending.
            updateCheckCompleted = true;
            return;
        }
        // The callback sets updateCheckCompleted even on failure, so "completed" means "finished
        // trying", not "succeeded"; on failure latestVersion stays the installed version and
        // updateAvailable stays false. It is set after the result, so a reader who sees it
        // completed also sees the result.
        updateChecker.check(result -> {
            if (!result.success()) {
                updateCheckCompleted = true;
                getLogger().warning("Update check failed: " + result.message());
                return;
            }
            latestVersion = result.latestVersion();
            updateAvailable = result.updateAvailable();
            updateCheckCompleted = true;
            if (updateAvailable) {
                getLogger().warning("A new CDuels version is available: " + latestVersion + " (current: " + getDescription().getVersion() + ")");
            }
        });
    }

    public MessageService messages() {
        return messageService;
    }

    public ArenaManager arenas() {
        return arenaManager;
    }

    public KitManager kits() {
        return kitManager;
    }

    public MenuService menus() {
        return menuService;
    }

    public DuelManager duels() {
        return duelManager;
    }

    public DuelStatsService stats() {
        return duelStatsService;
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    public boolean isUpdateCheckCompleted() {
        return updateCheckCompleted;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * latestVersion is null only before startUpdateCheck has run, or if a successful result
     * carried null; either way the installed version is reported instead.
     */
    public String latestVersion() {
        return latestVersion == null ? getDescription().getVersion() : latestVersion;
    }

    public boolean isLeaderboardCommandEnabled() {
        return leaderboardCommandEnabled;
    }
}
