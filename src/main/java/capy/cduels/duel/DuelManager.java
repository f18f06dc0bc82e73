/*
 * Runs one-on-one duels from challenge to result and backs the plugin's chest menus. A challenge
 * picked from the paged kit menu becomes a DuelRequest that is indexed both by target and by
 * requester, with a scheduler task that expires it; accepting removes it from both maps and starts
 * a match. A match snapshots both players, claims a free ready arena, applies the kit and runs an
 * invulnerable countdown. endDuel later restores the snapshots, sends messages and titles, records
 * stats and runs configured console commands. Spectating, a settings menu with chat-typed number
 * inputs, and an arena and kit browser share the same config and menu services.
 */
package capy.cduels.duel;

import capy.cduels.CDuels;
import capy.cduels.data.Arena;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.DuelKit;
import capy.cduels.data.DuelStatsService;
import capy.cduels.data.KitManager;
import capy.cduels.data.MenuService;
import capy.cduels.data.MessageService;
import capy.cduels.data.PlayerStateSnapshot;
import capy.cduels.data.WorldGuardSupport;
import capy.cduels.gui.KitSelectionHolder;
import capy.cduels.gui.KitViewerHolder;
import capy.cduels.gui.OverviewMenuHolder;
import capy.cduels.gui.SettingsMenuHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Holds all duel, request, spectator and pending-input state in plain maps with no locking, so its
 * methods are expected to run on the server thread, where commands, events and scheduler tasks are
 * delivered.
 */
public class DuelManager {
    /**
     * Names which numeric setting a player is typing into chat after clicking its settings entry;
     * it decides the config key and the allowed range in handleSettingChatInput.
     */
    private enum SettingInputTarget {
        REQUEST_TIMEOUT,
        COUNTDOWN
    }

    private final CDuels plugin;
    private final ArenaManager arenaManager;
    private final KitManager kitManager;
    private final MenuService menus;
    private final MessageService messages;
    private final DuelStatsService stats;
    /**
     * Used only by the random arena selection mode.
     */
    private final Random random = new Random();
    /**
     * Pending requests keyed by the challenged player. It is the main index: expiry, accept, deny
     * and the pending count all go through it.
     */
    private final Map<UUID, DuelRequest> requestsByTarget = new LinkedHashMap<>();
    /**
     * The same request objects keyed by the challenger. It lets chooseKit refuse a second outgoing
     * challenge and lets cancelOutgoingRequest find one. removeRequestByTarget deletes from both
     * maps together.
     */
    private final Map<UUID, DuelRequest> requestsByRequester = new LinkedHashMap<>();
    /**
     * Each DuelSession is put here twice, once under each player's id. So the map size is twice
     * the number of duels, and values must be de-duplicated to list sessions.
     */
    private final Map<UUID, DuelSession> sessionsByPlayer = new LinkedHashMap<>();
    /**
     * Maps a spectator to the location and game mode to restore when spectating stops.
     */
    private final Map<UUID, SpectateSession> spectatingPlayers = new LinkedHashMap<>();
    /**
     * Players whose next chat message is read as a value for the given setting instead of as
     * normal chat.
     */
    private final Map<UUID, SettingInputTarget> pendingSettingInputs = new HashMap<>();
    /**
     * Key under which kit selection icons carry the kit name in their persistent data, exposed
     * through getKitNameKey.
     */
    private final NamespacedKey kitNameKey;
    /**
     * Round-robin cursor into the current free-arena list. It lives only in memory and starts at 0
     * on each load.
     */
    private int arenaSelectionIndex;

    public DuelManager(CDuels plugin, ArenaManager arenaManager, KitManager kitManager, MessageService messages, MenuService menus, DuelStatsService stats) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.kitManager = kitManager;
        this.messages = messages;
        this.menus = menus;
        this.stats = stats;
        // The key is namespaced to this plugin, so the stored kit name cannot clash with other
        // plugins' data on the same item.
        this.kitNameKey = new NamespacedKey(plugin, "kit-name");
    }

    /**
     * Running duels are ended, which restores both players and records the match. Pending expiry
     * timers are cancelled so they cannot run after shutdown. Spectators are returned; pending
     * setting inputs are not cleared here.
     */
    public void shutdown() {
        // getActiveSessions returns a copy, so endDuel can remove entries from sessionsByPlayer
        // during this loop. Passing the first player as the ended player makes the second player
        // the recorded winner, with reason "shutdown".
        for (DuelSession session : getActiveSessions()) {
            endDuel(session.getFirstPlayer(), "shutdown");
        }
        // The keys are copied because stopSpectating removes entries from spectatingPlayers while
        // the loop runs. Offline spectators stay in the map until it is cleared at the next load.
        for (UUID spectatorId : new ArrayList<>(spectatingPlayers.keySet())) {
            Player spectator = Bukkit.getPlayer(spectatorId);
            if (spectator != null) {
                stopSpectating(spectator);
            }
        }
        for (DuelRequest request : requestsByTarget.values()) {
            BukkitTask task = request.getExpirationTask();
            if (task != null) {
                task.cancel();
            }
        }
        requestsByTarget.clear();
        requestsByRequester.clear();
        sessionsByPlayer.clear();
    }

    /**
     * Returns null when the player is not in a duel. Either participant's id finds the same
     * session.
     */
    public DuelSession getSession(UUID playerId) {
        return sessionsByPlayer.get(playerId);
    }

    public boolean isInDuel(UUID playerId) {
        return sessionsByPlayer.containsKey(playerId);
    }

    /**
     * Looks up by the challenged player's id, not the challenger's.
     */
    public DuelRequest getRequest(UUID targetId) {
        return requestsByTarget.get(targetId);
    }

    public DuelRequest getOutgoingRequest(UUID requesterId) {
        return requestsByRequester.get(requesterId);
    }

    /**
     * Entry point for a new challenge. It checks for kits and a free arena before showing the
     * menu, then always opens page 0.
     */
    public void openKitSelection(Player challenger, Player target) {
        List<String> kitNames = kitManager.getKitNames();
        if (kitNames.isEmpty()) {
            messages.send(challenger, "no-kits");
            return;
        }
        if (!hasAvailableArena()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }

        openKitSelection(challenger, target, 0);
    }

    /**
     * Also used to move between pages, so it repeats the kit and arena checks. A page change can
     * then fail if the last arena was taken in the meantime.
     */
    public void openKitSelection(Player challenger, Player target, int page) {
        List<String> kitNames = kitManager.getKitNames();
        if (kitNames.isEmpty()) {
            messages.send(challenger, "no-kits");
            return;
        }
        if (!hasAvailableArena()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }

        // Uses the menu file's size if set, otherwise the config's duel.kit-menu-size, default 54,
        // and never less than 9.
        int size = Math.max(9, menus.integer("menus.kit-selection.size", plugin.getConfig().getInt("duel.kit-menu-size", 54)));
        // At most 45 slots hold kits, leaving the bottom row of a 54-slot menu for buttons. In a
        // smaller menu every slot takes kits, and the buttons placed afterwards overwrite any kit
        // in the same slot.
        int usableSlots = Math.min(size, 45);
        // Worked example: 50 kits with 45 usable slots gives ceil(50 / 45) = 2 pages. With no kits
        // the result is still 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) kitNames.size() / usableSlots));
        // Clamps the requested page into 0 to totalPages - 1. Asking for page 5 of 2 shows page
        // index 1, and -1 shows page 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        // The holder records the target and the shown page, so a click handler can tell which
        // player is being challenged and which page to go to next.
        Inventory inventory = Bukkit.createInventory(
                new KitSelectionHolder(target.getUniqueId(), safePage),
            size,
            menus.colored("menus.kit-selection.title", "&8Select Kit")
        );
        // The holder must exist before the inventory it belongs to, so it is handed the inventory
        // afterwards.
        KitSelectionHolder holder = (KitSelectionHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }

        // Page index 1 with 45 usable slots starts at kit 45. With 50 kits that page fills slots 0
        // to 4.
        int start = safePage * usableSlots;
        for (int index = 0; index < usableSlots && start + index < kitNames.size(); index++) {
            String kitName = kitNames.get(start + index);
            inventory.setItem(index, kitPreviewItem(kitManager.getKit(kitName)));
        }

        // The lore shows the 1-based number of the previous page: from page index 1 it reads "page
        // 1".
        if (safePage > 0) {
            inventory.setItem(
                menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9),
                menus.item("menus.kit-selection.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to page " + safePage)
            );
        }
        // Shown only when a later page exists. safePage + 2 is the 1-based number of the next
        // page.
        if (safePage + 1 < totalPages) {
            inventory.setItem(
                menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1),
                menus.item("menus.kit-selection.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to page " + (safePage + 2))
            );
        }
        inventory.setItem(
            menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5),
            menus.item("menus.kit-selection.buttons.cancel", Material.BARRIER, "&cCancel", "&7Close without sending a request.")
        );

        // A menu-specific filler flag wins; otherwise the global menus.filler.enabled applies,
        // default true.
        if (menus.bool("menus.kit-selection.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            // The button slots are excluded, so a hidden previous or next button leaves its slot
            // empty instead of filled.
            fillEmptyWithFiller(
                inventory,
                0,
                size,
                "menus.kit-selection.filler",
                menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9),
                menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1),
                menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5)
            );
        }

        challenger.openInventory(inventory);
        challenger.playSound(challenger.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.1F);
    }

    /**
     * Validates the challenge in order: the target is online, the target is not the challenger,
     * neither player is dueling, the kit exists, an arena is free, and the challenger has no
     * outgoing request. The first failure sends its message and stops.
     */
    public void chooseKit(Player challenger, UUID targetId, String kitName) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null || !target.isOnline()) {
            messages.send(challenger, "player-not-found");
            return;
        }
        if (challenger.getUniqueId().equals(targetId)) {
            messages.send(challenger, "self-duel");
            return;
        }
        if (isInDuel(challenger.getUniqueId()) || isInDuel(targetId)) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (kitManager.getKit(kitName) == null) {
            messages.send(challenger, "kit-not-found");
            return;
        }
        if (!hasAvailableArena()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }

        // A challenger can have only one outgoing request at a time. They must wait for it to
        // expire, or cancel it, before challenging again.
        DuelRequest activeRequest = requestsByRequester.get(challenger.getUniqueId());
        if (activeRequest != null) {
            messages.send(challenger, "request-already-active", "%player%", activeRequest.getTargetName());
            return;
        }

        DuelRequest request = new DuelRequest(challenger.getUniqueId(), targetId, target.getName(), kitName);
        // Indexes the request in both maps before the timer is made, so the expiry task always
        // finds it by target id.
        storeRequest(request);

        // The timeout is clamped to at least 1 second. Bukkit delays are in ticks at 20 per
        // second, so the default 60 seconds becomes 1200 ticks.
        int timeoutSeconds = Math.max(1, plugin.getConfig().getInt("duel.request-timeout-seconds", 60));
        // The task looks the request up by target id when it runs. If the request has already been
        // accepted, denied or cancelled, it finds nothing and does nothing.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> expireRequest(targetId), timeoutSeconds * 20L);
        request.setExpirationTask(task);

        messages.send(challenger, "challenge-sent", "%player%", target.getName(), "%kit%", kitName);
        messages.send(target, "challenge-received", "%player%", challenger.getName(), "%kit%", kitName);
    }

    public void acceptRequest(Player target) {
        // Removing first means a request is used once even when a later check fails. Accepting a
        // request whose challenger went offline still clears it.
        DuelRequest request = removeRequestByTarget(target.getUniqueId());
        if (request == null) {
            messages.send(target, "no-pending-request");
            return;
        }
        // The timer is stopped so it cannot later expire a newer request to the same target.
        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }

        Player challenger = Bukkit.getPlayer(request.getRequester());
        if (challenger == null || !challenger.isOnline()) {
            messages.send(target, "player-not-found");
            return;
        }
        // Either side may have entered another duel since the request was sent.
        if (isInDuel(challenger.getUniqueId()) || isInDuel(target.getUniqueId())) {
            messages.send(target, "duel-in-progress");
            return;
        }
        // The challenger becomes the first player and takes spawn one.
        startMatch(challenger, target, request.getKitName());
    }

    /**
     * Leaving counts as a loss: endDuel(UUID, String) names the other participant as winner.
     */
    public void leaveDuel(Player player) {
        if (!isInDuel(player.getUniqueId())) {
            messages.send(player, "not-in-duel");
            return;
        }
        endDuel(player.getUniqueId(), "left");
    }

    /**
     * Shows the kit of the viewer's incoming request. The boolean tells the caller whether a
     * viewer menu was opened.
     */
    public boolean openRequestedKit(Player viewer) {
        DuelRequest request = requestsByTarget.get(viewer.getUniqueId());
        if (request == null) {
            messages.send(viewer, "no-pending-request");
            return false;
        }
        DuelKit kit = kitManager.getKit(request.getKitName());
        if (kit == null) {
            messages.send(viewer, "kit-not-found");
            return false;
        }
        openKitViewer(viewer, kit, request.getKitName());
        return true;
    }

    /**
     * titleName fills the menu title, but the chat message names the kit by kit.getName(). Callers
     * may pass a display name that differs from the stored one.
     */
    public void openKitViewer(Player viewer, DuelKit kit, String titleName) {
        int size = menus.integer("menus.kit-view.size", 54);
        Inventory inventory = Bukkit.createInventory(
                new KitViewerHolder(kit.getName()),
            size,
            menus.colored("menus.kit-view.title", "&8Kit: %kit%", "%kit%", titleName)
        );
        KitViewerHolder holder = (KitViewerHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        ItemStack[] contents = kit.toEditorContents();
        // Only the first 41 slots take kit contents, as in the editor layout. Filler starts
        // at slot 41 so it never covers kit items.
        for (int index = 0; index < Math.min(size, 41); index++) {
            inventory.setItem(index, index < contents.length ? contents[index] : null);
        }

        // The close button is placed after the kit contents. In a menu of 41 slots or fewer, a
        // close slot inside the content range replaces a kit item.
        inventory.setItem(
            menus.integer("menus.kit-view.buttons.close.slot", 45),
            menus.item("menus.kit-view.buttons.close", Material.BARRIER, "&cClose", "&7Close this kit viewer.")
        );

        if (menus.bool("menus.kit-view.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(
                inventory,
                41,
                size,
                "menus.kit-view.filler",
                menus.integer("menus.kit-view.buttons.close.slot", 45)
            );
        }
        viewer.openInventory(inventory);
        messages.send(viewer, "kit-view-opened", "%kit%", kit.getName());
    }

    /**
     * Spectating requires the target to be in a duel. When spectate.worldguard.region is set,
     * WorldGuard must be present and the spectator must stand inside that region. A blank setting
     * skips both checks.
     */
    public boolean spectate(Player player, Player target) {
        DuelSession session = getSession(target.getUniqueId());
        if (session == null) {
            messages.send(player, "spectate-no-match");
            return false;
        }

        String requiredRegion = plugin.getConfig().getString("spectate.worldguard.region", "");
        if (!requiredRegion.isBlank()) {
            if (!WorldGuardSupport.isEnabled(plugin.getServer().getPluginManager())) {
                messages.send(player, "spectate-worldguard-missing");
                return false;
            }
            if (!WorldGuardSupport.isInsideRegion(player.getLocation(), requiredRegion)) {
                messages.send(player, "spectate-region-blocked", "%region%", requiredRegion);
                return false;
            }
        }

        // Ending an earlier spectate first teleports the player back. The return point recorded
        // next is then their original spot, not a place inside another arena.
        if (spectatingPlayers.containsKey(player.getUniqueId())) {
            stopSpectating(player);
        }

        // The location is cloned so the stored return point does not move with the player.
        spectatingPlayers.put(player.getUniqueId(), new SpectateSession(player.getLocation().clone(), player.getGameMode()));
        player.setGameMode(GameMode.SPECTATOR);
        // Sends the spectator to a spot two blocks above the middle of the arena's spawns; see
        // duelCenter.
        player.teleport(duelCenter(session.getArena()));
        messages.send(player, "spectate-started", "%player%", target.getName(), "%arena%", session.getArena().getName());
        return true;
    }

    /**
     * Returns false and tells the player when they were not spectating. Callers that only want
     * cleanup check the map first to avoid that message.
     */
    public boolean stopSpectating(Player player) {
        SpectateSession session = spectatingPlayers.remove(player.getUniqueId());
        if (session == null) {
            messages.send(player, "spectate-not-active");
            return false;
        }
        // A return location whose world is gone is skipped, but the previous game mode is still
        // restored.
        if (session.getReturnLocation() != null && session.getReturnLocation().getWorld() != null) {
            player.teleport(session.getReturnLocation());
        }
        player.setGameMode(session.getPreviousGameMode());
        messages.send(player, "spectate-stopped");
        return true;
    }

    /**
     * Like acceptRequest, it removes the request from both maps and stops its timer before
     * messaging. Only the challenged player can deny.
     */
    public void denyRequest(Player target) {
        DuelRequest request = removeRequestByTarget(target.getUniqueId());
        if (request == null) {
            messages.send(target, "no-pending-request");
            return;
        }
        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }

        Player challenger = Bukkit.getPlayer(request.getRequester());
        if (challenger != null && challenger.isOnline()) {
            messages.send(challenger, "challenge-denied", "%player%", target.getName());
        }
        // The target is told even when the challenger is offline. A missing challenger is named
        // "unknown".
        messages.send(target, "challenge-denied-self", "%player%", challenger == null ? "unknown" : challenger.getName());
    }

    /**
     * Can be called directly with any two players; acceptRequest calls it after its checks. It
     * gives up with a message to both players when no arena is free, telling them whether none
     * exist at all or all are busy, or when the kit is missing.
     */
    public void startMatch(Player firstPlayer, Player secondPlayer, String kitName) {
        Arena arena = chooseArena();
        if (arena == null) {
            if (arenaManager.getArenas().isEmpty()) {
                messages.send(firstPlayer, "no-arenas");
                messages.send(secondPlayer, "no-arenas");
            } else {
                messages.send(firstPlayer, "no-free-arenas");
                messages.send(secondPlayer, "no-free-arenas");
            }
            return;
        }
        DuelKit kit = kitManager.getKit(kitName);
        if (kit == null) {
            messages.send(firstPlayer, "kit-not-found");
            messages.send(secondPlayer, "kit-not-found");
            return;
        }

        // Snapshots are taken before teleporting and clearing the inventory, so endDuel restores
        // each player's state from before the duel.
        PlayerStateSnapshot firstSnapshot = new PlayerStateSnapshot(firstPlayer);
        PlayerStateSnapshot secondSnapshot = new PlayerStateSnapshot(secondPlayer);
        DuelSession session = new DuelSession(firstPlayer.getUniqueId(), secondPlayer.getUniqueId(), kitName, arena, firstSnapshot, secondSnapshot);
        // The session is registered before anything else changes. This marks the arena as occupied
        // in freeArenas and makes isInDuel true for both players.
        sessionsByPlayer.put(firstPlayer.getUniqueId(), session);
        sessionsByPlayer.put(secondPlayer.getUniqueId(), session);

        // A spawn that is unset or has no loaded world is skipped, and that player stays where
        // they were.
        teleportForDuel(firstPlayer, arena.getSpawnOne());
        teleportForDuel(secondPlayer, arena.getSpawnTwo());

        // When the setting is off, kit.apply works on top of the player's current inventory.
        if (plugin.getConfig().getBoolean("duel.clear-inventory-before-duel", true)) {
            firstPlayer.getInventory().clear();
            secondPlayer.getInventory().clear();
        }

        kit.apply(firstPlayer);
        kit.apply(secondPlayer);
        firstPlayer.setGameMode(GameMode.SURVIVAL);
        secondPlayer.setGameMode(GameMode.SURVIVAL);
        setFullHealth(firstPlayer);
        setFullHealth(secondPlayer);
        firstPlayer.setFoodLevel(20);
        secondPlayer.setFoodLevel(20);
        firstPlayer.setSaturation(20.0F);
        secondPlayer.setSaturation(20.0F);

        // Negative values become 0, and 0 starts the fight at once without titles.
        int countdownSeconds = Math.max(0, plugin.getConfig().getInt("duel.countdown-seconds", 5));
        // Both players are invulnerable until finishCountdown or until the countdown task stops
        // early.
        firstPlayer.setInvulnerable(true);
        secondPlayer.setInvulnerable(true);

        if (countdownSeconds <= 0) {
            finishCountdown(firstPlayer, secondPlayer, arena, kitName);
            runCommandList("duel-start-command", firstPlayer, secondPlayer, arena, kitName, "");
            return;
        }

        // A one-element array lets the anonymous task cancel itself. A local variable assigned
        // from runTaskTimer's result could not be read inside the Runnable, because captured
        // locals must be effectively final and already assigned.
        BukkitTask[] taskHolder = new BukkitTask[1];
        taskHolder[0] = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private int remaining = countdownSeconds;

            @Override
            public void run() {
                // Stops the countdown without a start message or start commands if either player
                // has gone offline or the duel has already ended, for example through leaveDuel.
                if (!firstPlayer.isOnline() || !secondPlayer.isOnline() || !isInDuel(firstPlayer.getUniqueId()) || !isInDuel(secondPlayer.getUniqueId())) {
                    firstPlayer.setInvulnerable(false);
                    secondPlayer.setInvulnerable(false);
                    taskHolder[0].cancel();
                    return;
                }
                // Worked example with 3 seconds: titles 3, 2 and 1 show at ticks 0, 20 and 40, and
                // the run at tick 60 finds remaining at 0 and starts the fight.
                if (remaining <= 0) {
                    finishCountdown(firstPlayer, secondPlayer, arena, kitName);
                    runCommandList("duel-start-command", firstPlayer, secondPlayer, arena, kitName, "");
                    taskHolder[0].cancel();
                    return;
                }
                sendCountdownTitle(firstPlayer, remaining);
                sendCountdownTitle(secondPlayer, remaining);
                remaining--;
            }
        }, 0L, 20L);
    }

    /**
     * The given player is treated as the loser and the other participant as the winner. It does
     * nothing when the player has no session or other() yields null.
     */
    public void endDuel(UUID playerId, String reason) {
        DuelSession session = sessionsByPlayer.get(playerId);
        if (session == null) {
            return;
        }
        UUID otherId = session.other(playerId);
        if (otherId == null) {
            return;
        }
        endDuel(session, otherId, reason);
    }

    /**
     * Both map entries are removed first. This frees the arena for freeArenas, and a running
     * countdown stops on its next run because isInDuel is now false.
     */
    public void endDuel(DuelSession session, UUID winnerId, String reason) {
        sessionsByPlayer.remove(session.getFirstPlayer());
        sessionsByPlayer.remove(session.getSecondPlayer());

        // loserId is null if other() finds no counterpart for winnerId; names then read "unknown"
        // and no stats are recorded.
        UUID loserId = session.other(winnerId);
        String winnerName = playerName(winnerId);
        String loserName = playerName(loserId);
        String reasonLabel = reasonLabel(reason, winnerName, loserName);

        // Bukkit.getPlayer yields null for offline players. Those players get no restore, message
        // or title here.
        Player first = Bukkit.getPlayer(session.getFirstPlayer());
        Player second = Bukkit.getPlayer(session.getSecondPlayer());

        if (first != null && first.isOnline()) {
            first.setInvulnerable(false);
            session.getFirstSnapshot().restore(first);
        }
        if (second != null && second.isOnline()) {
            second.setInvulnerable(false);
            session.getSecondSnapshot().restore(second);
        }

        Player winner = Bukkit.getPlayer(winnerId);
        if (winner != null && winner.isOnline()) {
            messages.send(winner, "duel-ended-winner", "%winner%", winnerName, "%loser%", loserName, "%reason%", reasonLabel);
        }
        // The loser is whichever participant the winner is not. If winnerId matches neither
        // player, this picks the first player.
        Player loser = session.getFirstPlayer().equals(winnerId) ? second : first;
        if (loser != null && loser.isOnline()) {
            messages.send(loser, "duel-ended-loser", "%winner%", winnerName, "%loser%", loserName, "%reason%", reasonLabel);
        }
        if (first != null && first.isOnline()) {
            showEndTitle(first, winnerId, winnerName, loserName, reason);
        }
        if (second != null && second.isOnline()) {
            showEndTitle(second, winnerId, winnerName, loserName, reason);
        }
        if (loserId != null) {
            // Damage totals come from recordCombatDamage, stored on the session by participant id.
            // A session without an arena is recorded as "unknown".
            stats.recordMatch(
                    winnerId,
                    loserId,
                    session.getKitName(),
                    session.getArena() == null ? "unknown" : session.getArena().getName(),
                    reason,
                    session.getDamageDealt(winnerId),
                    session.getDamageTaken(winnerId),
                    session.getDamageDealt(loserId),
                    session.getDamageTaken(loserId)
            );
        }

        // Runs after the players are restored, with the winner filling %winner% and %player% and
        // the loser filling %loser% and %opponent%. Either can be null if offline, which leaves
        // those placeholders empty.
        runCommandList("duel-end-command", winner, loser, session.getArena(), session.getKitName(), reason);
    }

    /**
     * Each participant sees a title from their own point of view. The subtitle names the opponent:
     * the loser for the winner's view, the winner for the loser's view.
     */
    private void showEndTitle(Player player, UUID winnerId, String winnerName, String loserName, String reason) {
        boolean viewerWon = player.getUniqueId().equals(winnerId);
        String titleKey = viewerWon ? "duel-end-title-self-win" : "duel-end-title-other-win";
        String subtitleKey = endSubtitleKey(viewerWon, reason);
        String titleText = messages.plainKey(player, titleKey, "%player%", winnerName);
        String subtitleText = messages.plainKey(player, subtitleKey, "%player%", viewerWon ? loserName : winnerName);
        // Fade-in 0, stay 40 and fade-out 12 ticks: shown at once for two seconds, then faded over
        // about 0.6 seconds.
        player.sendTitle(colorize(titleText), colorize(subtitleText), 0, 40, 12);
    }

    /**
     * Counts damage only when attacker and victim are in the very same session. This is checked by
     * reference, so hits on or from outsiders and non-positive damage are ignored.
     */
    public void recordCombatDamage(UUID attackerId, UUID victimId, double damage) {
        if (attackerId == null || victimId == null || damage <= 0.0) {
            return;
        }
        DuelSession attackerSession = sessionsByPlayer.get(attackerId);
        DuelSession victimSession = sessionsByPlayer.get(victimId);
        if (attackerSession == null || victimSession == null || attackerSession != victimSession) {
            return;
        }
        attackerSession.recordDamage(attackerId, victimId, damage);
    }

    /**
     * The name given must match the pending request's target, ignoring case. A null name is
     * reported as "unknown".
     */
    public boolean cancelOutgoingRequest(Player requester, String targetName) {
        DuelRequest request = requestsByRequester.get(requester.getUniqueId());
        if (request == null) {
            messages.send(requester, "cancel-no-active-request");
            return false;
        }
        if (targetName == null || !request.getTargetName().equalsIgnoreCase(targetName)) {
            messages.send(requester, "cancel-request-mismatch", "%player%", targetName == null ? "unknown" : targetName);
            return false;
        }

        // A cancelled request is removed through the target map so that both maps stay in step,
        // and its timer is cancelled so it cannot expire a later request to the same target.
        removeRequestByTarget(request.getTarget());
        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }
        messages.send(requester, "cancelled-request", "%player%", request.getTargetName());

        Player target = Bukkit.getPlayer(request.getTarget());
        if (target != null && target.isOnline()) {
            messages.send(target, "cancelled-request-target", "%player%", requester.getName());
        }
        return true;
    }

    public void handleQuit(Player player) {
        // A spectator is returned and the chat-input state is removed on quit no matter what the
        // duel setting is.
        if (isInDuel(player.getUniqueId()) && plugin.getConfig().getBoolean("behavior.end-match-on-quit", true)) {
            // With behavior.end-match-on-quit off, the quitter's session stays registered and the
            // duel is not ended here.
            endDuel(player.getUniqueId(), "quit");
        }
        if (spectatingPlayers.containsKey(player.getUniqueId())) {
            stopSpectating(player);
        }
        // Any half-finished chat input is forgotten, so a rejoining player chats normally.
        pendingSettingInputs.remove(player.getUniqueId());
    }

    /**
     * The dying player loses and the other participant wins with reason "death"; players not in a
     * duel are ignored.
     */
    public void handleDeath(Player player) {
        DuelSession session = getSession(player.getUniqueId());
        if (session == null) {
            return;
        }
        endDuel(player.getUniqueId(), "death");
    }

    /**
     * Same result as handleDeath: the player who took the lethal hit is the loser with reason
     * "death".
     */
    public void handleLethalDamage(Player player) {
        DuelSession session = getSession(player.getUniqueId());
        if (session == null) {
            return;
        }
        endDuel(player.getUniqueId(), "death");
    }

    public void openSettingsMenu(Player player) {
        // Uses the menu file's size, else menus.settings-menu-size from the config, default 54,
        // and never less than 27.
        int size = Math.max(27, menus.integer("menus.settings.size", plugin.getConfig().getInt("menus.settings-menu-size", 54)));
        Inventory inventory = Bukkit.createInventory(new SettingsMenuHolder(), size, menus.colored("menus.settings.title", "&8Duels Settings"));
        SettingsMenuHolder holder = (SettingsMenuHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        // Entries are placed before the filler so filler only covers slots left empty.
        populateSettingsMenu(inventory);

        if (menus.bool("menus.settings.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(
                    inventory,
                    0,
                    size,
                    "menus.settings.filler",
                    menus.integer("menus.settings.entries.clear-inventory.slot", 10),
                    menus.integer("menus.settings.entries.end-on-quit.slot", 12),
                    menus.integer("menus.settings.entries.end-on-death.slot", 14),
                    menus.integer("menus.settings.entries.hide-scoreboard.slot", 16),
                    menus.integer("menus.settings.entries.request-timeout.slot", 28),
                    menus.integer("menus.settings.entries.countdown.slot", 30),
                    menus.integer("menus.settings.entries.arena-mode.slot", 32),
                    menus.integer("menus.settings.entries.reload.slot", 34),
                    menus.integer("menus.settings.entries.info.slot", 40),
                    menus.integer("menus.settings.buttons.close.slot", 49)
            );
        }
        player.openInventory(inventory);
    }

    /**
     * Clears first, so it can also redraw an open settings inventory in place with current values.
     */
    public void populateSettingsMenu(Inventory inventory) {
        inventory.clear();
        // Each toggle reads its config key with a default of true and picks the .enabled or
        // .disabled menu entry to match; see toggleSettingItem.
        inventory.setItem(
                menus.integer("menus.settings.entries.clear-inventory.slot", 10),
                toggleSettingItem("menus.settings.entries.clear-inventory", "duel.clear-inventory-before-duel", Material.LIME_DYE, Material.GRAY_DYE,
                        "&aClear inventory before duel", "&7Status: &aEnabled\n&7Click to disable this setting.",
                        "&cClear inventory before duel", "&7Status: &cDisabled\n&7Click to enable this setting.")
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.end-on-quit.slot", 12),
                toggleSettingItem("menus.settings.entries.end-on-quit", "behavior.end-match-on-quit", Material.LIME_DYE, Material.GRAY_DYE,
                        "&aEnd match on quit", "&7Status: &aEnabled\n&7Click to disable this setting.",
                        "&cEnd match on quit", "&7Status: &cDisabled\n&7Click to enable this setting.")
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.end-on-death.slot", 14),
                toggleSettingItem("menus.settings.entries.end-on-death", "behavior.end-match-on-lethal-damage", Material.LIME_DYE, Material.GRAY_DYE,
                        "&aEnd match on lethal damage", "&7Status: &aEnabled\n&7Click to disable this setting.",
                        "&cEnd match on lethal damage", "&7Status: &cDisabled\n&7Click to enable this setting.")
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.hide-scoreboard.slot", 16),
                toggleSettingItem("menus.settings.entries.hide-scoreboard", "duel.keep-scoreboard-hidden", Material.LIME_DYE, Material.GRAY_DYE,
                        "&aKeep scoreboard hidden", "&7Status: &aEnabled\n&7Click to disable this setting.",
                        "&cKeep scoreboard hidden", "&7Status: &cDisabled\n&7Click to enable this setting.")
        );
        // Number entries show the value currently in the config, using the same defaults that
        // startMatch and chooseKit read.
        inventory.setItem(
                menus.integer("menus.settings.entries.request-timeout.slot", 28),
                menus.item(
                        "menus.settings.entries.request-timeout",
                        Material.CLOCK,
                        "&eRequest timeout",
                        "&7Current: &f%value% seconds",
                        "%value%", String.valueOf(plugin.getConfig().getInt("duel.request-timeout-seconds", 60))
                )
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.countdown.slot", 30),
                menus.item(
                        "menus.settings.entries.countdown",
                        Material.REDSTONE,
                        "&eCountdown length",
                        "&7Current: &f%value% seconds",
                        "%value%", String.valueOf(plugin.getConfig().getInt("duel.countdown-seconds", 5))
                )
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.arena-mode.slot", 32),
                menus.item(
                        "menus.settings.entries.arena-mode",
                        Material.COMPASS,
                        "&eArena selection mode",
                        "&7Current: &f%mode%",
                        "%mode%", arenaSelectionLabel()
                )
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.reload.slot", 34),
                menus.item("menus.settings.entries.reload", Material.BOOK, "&aReload configs", "&7Reload config.yml, messages.yml, menu.yml, arenas.yml and kits.yml")
        );
        inventory.setItem(
                menus.integer("menus.settings.entries.info.slot", 40),
                menus.item("menus.settings.entries.info", Material.SUNFLOWER, "&bArenas and kits", "&7Open a browser of all arenas and kits.")
        );
        inventory.setItem(
                menus.integer("menus.settings.buttons.close.slot", 49),
                menus.item("menus.settings.buttons.close", Material.BARRIER, "&cClose", "&7Close this menu")
        );
    }

    /**
     * Slot positions are re-read from the menu config on every click, so they follow the same
     * defaults as populateSettingsMenu. Toggles, arena mode and reload fall through to reopen the
     * menu with fresh values; the number inputs, browser and close return early.
     */
    public void handleSettingsClick(Player player, int slot) {
        if (slot == menus.integer("menus.settings.entries.clear-inventory.slot", 10)) {
            // toggleBoolean saves the config at once, so the change lasts across restarts.
            boolean enabled = toggleBoolean("duel.clear-inventory-before-duel");
                messages.send(player, "settings-toggle-updated", "%setting%", "Clear inventory before duel", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.end-on-quit.slot", 12)) {
            boolean enabled = toggleBoolean("behavior.end-match-on-quit");
                messages.send(player, "settings-toggle-updated", "%setting%", "End match on quit", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.end-on-death.slot", 14)) {
            boolean enabled = toggleBoolean("behavior.end-match-on-lethal-damage");
                messages.send(player, "settings-toggle-updated", "%setting%", "End match on lethal damage", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.hide-scoreboard.slot", 16)) {
            boolean enabled = toggleBoolean("duel.keep-scoreboard-hidden");
                messages.send(player, "settings-toggle-updated", "%setting%", "Keep scoreboard hidden", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.request-timeout.slot", 28)) {
            beginSettingInput(player, SettingInputTarget.REQUEST_TIMEOUT);
            return;
        } else if (slot == menus.integer("menus.settings.entries.countdown.slot", 30)) {
            beginSettingInput(player, SettingInputTarget.COUNTDOWN);
            return;
        } else if (slot == menus.integer("menus.settings.entries.arena-mode.slot", 32)) {
            String mode = cycleArenaSelection();
            messages.send(player, "settings-arena-mode-updated", "%mode%", mode);
        } else if (slot == menus.integer("menus.settings.entries.reload.slot", 34)) {
            // After the reload the menu reopens with the new values.
            reloadAll();
            messages.send(player, "restart-required-settings-note");
        } else if (slot == menus.integer("menus.settings.entries.info.slot", 40)) {
            openArenaOverviewMenu(player, 0);
            return;
        } else if (slot == menus.integer("menus.settings.buttons.close.slot", 49)) {
            player.closeInventory();
            return;
        } else {
            return;
        }
        openSettingsMenu(player);
    }

    /**
     * entries is never empty, because buildOverviewEntries adds a placeholder item when there are
     * no arenas or kits.
     */
    public void openArenaOverviewMenu(Player player, int page) {
        List<ItemStack> entries = buildOverviewEntries();
        int size = Math.max(27, menus.integer("menus.overview.size", 54));
        int usableSlots = Math.min(size, 45);
        // Worked example: 60 entries with 45 usable slots gives ceil(60 / 45) = 2 pages, and the
        // page is clamped to 0 or 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) Math.max(1, entries.size()) / usableSlots));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        // The holder keeps the shown page, which the click handler gets back as its page argument.
        Inventory inventory = Bukkit.createInventory(new OverviewMenuHolder(safePage), size, menus.colored("menus.overview.title", "&8Arenas & Kits"));
        OverviewMenuHolder holder = (OverviewMenuHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        int start = safePage * usableSlots;
        for (int index = 0; index < usableSlots && start + index < entries.size(); index++) {
            inventory.setItem(index, entries.get(start + index));
        }

        if (safePage > 0) {
            inventory.setItem(
                    menus.integer("menus.overview.buttons.previous-page.slot", 45),
                    menus.item("menus.overview.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to the previous page.")
            );
        }
        if (safePage + 1 < totalPages) {
            inventory.setItem(
                    menus.integer("menus.overview.buttons.next-page.slot", 53),
                    menus.item("menus.overview.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to the next page.")
            );
        }
        inventory.setItem(
                menus.integer("menus.overview.buttons.back.slot", 48),
                menus.item("menus.overview.buttons.back", Material.OAK_DOOR, "&eBack", "&7Back to settings")
        );
        inventory.setItem(
                menus.integer("menus.overview.buttons.close.slot", 49),
                menus.item("menus.overview.buttons.close", Material.BARRIER, "&cClose", "&7Close this browser.")
        );

        if (menus.bool("menus.overview.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(
                    inventory,
                    0,
                    size,
                    "menus.overview.filler",
                    menus.integer("menus.overview.buttons.previous-page.slot", 45),
                    menus.integer("menus.overview.buttons.next-page.slot", 53),
                    menus.integer("menus.overview.buttons.back.slot", 48),
                    menus.integer("menus.overview.buttons.close.slot", 49)
            );
        }
        player.openInventory(inventory);
    }

    /**
     * page is the page that was shown. Previous and next pass page - 1 or page + 1, and
     * openArenaOverviewMenu clamps them to the valid range.
     */
    public void handleOverviewClick(Player player, int slot, int page) {
        int previousSlot = menus.integer("menus.overview.buttons.previous-page.slot", 45);
        int nextSlot = menus.integer("menus.overview.buttons.next-page.slot", 53);
        int backSlot = menus.integer("menus.overview.buttons.back.slot", 48);
        int closeSlot = menus.integer("menus.overview.buttons.close.slot", 49);
        // The arrow slots are checked even when their buttons are hidden. A click there reopens
        // the same clamped page.
        if (slot == previousSlot) {
            openArenaOverviewMenu(player, page - 1);
            return;
        }
        if (slot == nextSlot) {
            openArenaOverviewMenu(player, page + 1);
            return;
        }
        if (slot == backSlot) {
            openSettingsMenu(player);
            return;
        }
        if (slot == closeSlot) {
            player.closeInventory();
        }
    }

    /**
     * Reloads in a fixed order: config, messages, menus, arenas, kits. Running sessions keep the
     * Arena objects they already hold.
     */
    public void reloadAll() {
        plugin.reloadConfig();
        messages.reload();
        menus.reload();
        arenaManager.load();
        kitManager.load();
    }

    /**
     * A missing key counts as true, so the first toggle of an unset option writes false. The new
     * value is saved to disk at once.
     */
    private boolean toggleBoolean(String path) {
        boolean current = plugin.getConfig().getBoolean(path, true);
        boolean updated = !current;
        plugin.getConfig().set(path, updated);
        plugin.saveConfig();
        return updated;
    }

    private String cycleArenaSelection() {
        // A missing value is "random", as the labels and the arena choice read it; an unknown value
        // cycles on to "random".
        String current = plugin.getConfig().getString("duel.arena-selection", "random");
        // Matching ignores case, so a stored "Random" cycles the same as "random".
        String normalized = current == null ? "random" : current.toLowerCase();
        // The cycle is random, then round-robin, then first-ready, then back to random.
        String next = switch (normalized) {
            case "random" -> "round-robin";
            case "round-robin" -> "first-ready";
            default -> "random";
        };
        plugin.getConfig().set("duel.arena-selection", next);
        plugin.saveConfig();
        // Returns the display label, such as "Round Robin", not the stored key.
        return arenaSelectionLabel();
    }

    private void teleportForDuel(Player player, Location location) {
        if (location != null && location.getWorld() != null) {
            // Teleports to a copy so the arena's stored spawn is never moved by the teleport.
            player.teleport(location.clone());
        }
    }

    private void setFullHealth(Player player) {
        // Sets exactly 20 health, the default maximum of ten hearts.
        player.setHealth(20.0D);
    }

    public Collection<DuelRequest> getRequests() {
        // A read-only view over the live map, so it changes as requests are added or removed.
        return Collections.unmodifiableCollection(requestsByTarget.values());
    }

    /**
     * Runs from the request's timer. A null result means the request was already removed, and
     * nobody is messaged.
     */
    private void expireRequest(UUID targetId) {
        DuelRequest request = removeRequestByTarget(targetId);
        if (request == null) {
            return;
        }
        Player challenger = Bukkit.getPlayer(request.getRequester());
        Player target = Bukkit.getPlayer(targetId);
        if (challenger != null && challenger.isOnline()) {
            messages.send(challenger, "challenge-expired");
        }
        if (target != null && target.isOnline()) {
            messages.send(target, "challenge-expired-target");
        }
    }

    /**
     * Any request already held under this target, and any held under this requester, is taken out
     * of that map and its timer stopped. Then the new request is indexed in both maps.
     */
    private void storeRequest(DuelRequest request) {
        DuelRequest existingTarget = requestsByTarget.remove(request.getTarget());
        if (existingTarget != null && existingTarget.getExpirationTask() != null) {
            existingTarget.getExpirationTask().cancel();
        }
        DuelRequest existingRequester = requestsByRequester.remove(request.getRequester());
        if (existingRequester != null && existingRequester.getExpirationTask() != null) {
            existingRequester.getExpirationTask().cancel();
        }
        requestsByTarget.put(request.getTarget(), request);
        requestsByRequester.put(request.getRequester(), request);
    }

    /**
     * The single removal path for a request, used by accept, deny, cancel and expiry. It removes
     * the requester's entry only after a request was found by target.
     */
    private DuelRequest removeRequestByTarget(UUID targetId) {
        DuelRequest request = requestsByTarget.remove(targetId);
        if (request != null) {
            requestsByRequester.remove(request.getRequester());
        }
        return request;
    }

    /**
     * Returns colour-coded words that menus.item expands through the %state% and %status%
     * placeholders.
     */
    private String state(boolean enabled) {
        return enabled ? "&aEnabled" : "&cDisabled";
    }

    /**
     * Reads the current setting and builds the item from the matching .enabled or .disabled entry
     * under path. The given material, name and lore are the defaults for that entry. %state_word%
     * gives the lowercase word without colour codes.
     */
    private ItemStack toggleSettingItem(String path, String configPath, Material enabledMaterial, Material disabledMaterial,
                                        String enabledName, String enabledLore, String disabledName, String disabledLore) {
        boolean enabled = plugin.getConfig().getBoolean(configPath, true);
        String variantPath = path + (enabled ? ".enabled" : ".disabled");
        String status = state(enabled);
        String statusWord = enabled ? "enabled" : "disabled";
        return menus.item(
                variantPath,
                enabled ? enabledMaterial : disabledMaterial,
                enabled ? enabledName : disabledName,
                enabled ? enabledLore : disabledLore,
                "%state%", status,
                "%status%", status,
                "%state_word%", statusWord
        );
    }

    /**
     * With a null kit this returns a plain diamond sword with no name and no kit tag. Only a real
     * kit's icon gets its name, lore and the kit name stored under kitNameKey.
     */
    private ItemStack kitPreviewItem(DuelKit kit) {
        ItemStack item = kit == null ? new ItemStack(Material.DIAMOND_SWORD) : kit.getPreviewIcon();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && kit != null) {
            meta.setDisplayName(colorize("&f" + kit.getName()));
            meta.setLore(List.of(colorize("&7Click to challenge with this kit.")));
            meta.getPersistentDataContainer().set(kitNameKey, PersistentDataType.STRING, kit.getName());
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack button(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(name));
            meta.setLore(List.of(colorize(lore)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The per-menu material and name win; otherwise the global menus.filler settings apply, then a
     * gray glass pane named " ".
     */
    private ItemStack createFiller(String pathPrefix) {
        Material material = menus.material(pathPrefix + ".material", menus.material("menus.filler.material", Material.GRAY_STAINED_GLASS_PANE));
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(menus.string(pathPrefix + ".name", menus.string("menus.filler.name", " "))));
            filler.setItemMeta(meta);
        }
        return filler;
    }

    /**
     * Fills only slots from startInclusive up to size that are still empty, skipping
     * excludedSlots. Each filled slot gets its own new filler item.
     */
    private void fillEmptyWithFiller(Inventory inventory, int startInclusive, int size, String fillerPath, int... excludedSlots) {
        Set<Integer> excluded = Arrays.stream(excludedSlots).boxed().collect(Collectors.toSet());
        for (int index = startInclusive; index < size; index++) {
            if (excluded.contains(index)) {
                continue;
            }
            if (inventory.getItem(index) == null) {
                inventory.setItem(index, createFiller(fillerPath));
            }
        }
    }

    public NamespacedKey getKitNameKey() {
        return kitNameKey;
    }

    /**
     * True only when at least one arena is both ready and not used by a running session.
     */
    public boolean hasAvailableArena() {
        return !freeArenas().isEmpty();
    }

    public int getFreeArenaCount() {
        return freeArenas().size();
    }

    /**
     * Counts every arena that is not free, including arenas that are not ready. It is clamped so
     * it never goes below 0.
     */
    public int getBusyArenaCount() {
        return Math.max(0, arenaManager.getArenas().size() - getFreeArenaCount());
    }

    public int getTotalArenaCount() {
        return arenaManager.getArenas().size();
    }

    public int getActiveDuelCount() {
        // Each session has two map entries, so 6 entries mean 3 duels.
        return sessionsByPlayer.size() / 2;
    }

    public int getDuelingUserCount() {
        return sessionsByPlayer.size();
    }

    public int getPendingRequestCount() {
        return requestsByTarget.size();
    }

    public int getSpectatorCount() {
        return spectatingPlayers.size();
    }

    public List<DuelSession> getActiveSessions() {
        // The LinkedHashSet keeps one copy of each session in insertion order. The copy lets
        // callers end duels while iterating.
        return List.copyOf(new LinkedHashSet<>(sessionsByPlayer.values()));
    }

    /**
     * Gives click handlers the same slot, with the same size-based default, that openKitSelection
     * used to place the button.
     */
    public int kitSelectionPreviousSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9);
    }

    public int kitSelectionNextSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1);
    }

    public int kitSelectionCancelSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5);
    }

    public int kitViewCloseSlot() {
        return menus.integer("menus.kit-view.buttons.close.slot", 45);
    }

    public boolean isAwaitingSettingInput(UUID playerId) {
        return pendingSettingInputs.containsKey(playerId);
    }

    public void handleSettingChatInput(Player player, String input) {
        // The pending state is removed first, so exactly one chat message is consumed. Invalid
        // input re-arms it through beginSettingInput.
        SettingInputTarget target = pendingSettingInputs.remove(player.getUniqueId());
        if (target == null) {
            return;
        }
        String trimmed = input == null ? "" : input.trim();
        // "cancel" in any case ends input without changing the setting and reopens the menu.
        if (trimmed.equalsIgnoreCase("cancel")) {
            messages.send(player, "settings-input-cancelled");
            openSettingsMenu(player);
            return;
        }

        int value;
        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException exception) {
            messages.send(player, "settings-input-invalid", "%value%", trimmed);
            beginSettingInput(player, target);
            return;
        }

        if (target == SettingInputTarget.REQUEST_TIMEOUT) {
            // The request timeout must be 1 to 3600 seconds. Outside that range the player is
            // prompted again.
            if (value < 1 || value > 3600) {
                messages.send(player, "settings-input-range-timeout");
                beginSettingInput(player, target);
                return;
            }
            plugin.getConfig().set("duel.request-timeout-seconds", value);
            plugin.saveConfig();
            messages.send(player, "settings-input-saved-timeout", "%value%", String.valueOf(value));
            openSettingsMenu(player);
            return;
        }

        // The countdown must be 0 to 60 seconds; 0 makes startMatch begin the fight at once.
        if (value < 0 || value > 60) {
            messages.send(player, "settings-input-range-countdown");
            beginSettingInput(player, target);
            return;
        }

        plugin.getConfig().set("duel.countdown-seconds", value);
        plugin.saveConfig();
        messages.send(player, "settings-input-saved-countdown", "%value%", String.valueOf(value));
        openSettingsMenu(player);
    }

    /**
     * Closes the menu so the player can type in chat. The prompt shows the current config value,
     * using the same defaults as the menu.
     */
    private void beginSettingInput(Player player, SettingInputTarget target) {
        pendingSettingInputs.put(player.getUniqueId(), target);
        player.closeInventory();
        if (target == SettingInputTarget.REQUEST_TIMEOUT) {
            messages.send(player, "settings-input-prompt-timeout", "%current%", String.valueOf(plugin.getConfig().getInt("duel.request-timeout-seconds", 60)));
            return;
        }
        messages.send(player, "settings-input-prompt-countdown", "%current%", String.valueOf(plugin.getConfig().getInt("duel.countdown-seconds", 5)));
    }

    /**
     * Returns null only when no arena is free. Unknown mode names fall back to random.
     */
    private Arena chooseArena() {
        List<Arena> freeArenas = freeArenas();
        if (freeArenas.isEmpty()) {
            return null;
        }
        String selection = plugin.getConfig().getString("duel.arena-selection", "random");
        if ("round-robin".equalsIgnoreCase(selection)) {
            // The free list can shrink between matches. A cursor past its end starts over at 0.
            if (arenaSelectionIndex >= freeArenas.size()) {
                arenaSelectionIndex = 0;
            }
            Arena arena = freeArenas.get(arenaSelectionIndex);
            // Worked example with 3 free arenas and cursor 2: arena 2 is chosen and the cursor
            // wraps to 0.
            arenaSelectionIndex = (arenaSelectionIndex + 1) % freeArenas.size();
            return arena;
        }
        if ("first-ready".equalsIgnoreCase(selection)) {
            // Picks the first free arena in the arena manager's order.
            return freeArenas.get(0);
        }
        return freeArenas.get(random.nextInt(freeArenas.size()));
    }

    /**
     * A null value or any unknown mode is shown as "Random", matching how chooseArena treats it.
     */
    private String arenaSelectionLabel() {
        String selection = plugin.getConfig().getString("duel.arena-selection", "random");
        if (selection == null) {
            return "Random";
        }
        return switch (selection.toLowerCase()) {
            case "round-robin" -> "Round Robin";
            case "first-ready" -> "First Ready";
            default -> "Random";
        };
    }

    /**
     * Arena items come first, then kit items in kit-name order. Kit names whose kit cannot be
     * loaded are skipped.
     */
    private List<ItemStack> buildOverviewEntries() {
        List<ItemStack> entries = new ArrayList<>();
        for (Arena arena : arenaManager.getArenas()) {
            entries.add(createArenaItem(arena));
        }
        for (String kitName : kitManager.getKitNames()) {
            DuelKit kit = kitManager.getKit(kitName);
            if (kit != null) {
                entries.add(createKitItem(kit));
            }
        }
        // The placeholder keeps the browser from opening as an empty page.
        if (entries.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(colorize("&cNo arenas or kits found"));
                meta.setLore(List.of(colorize("&7Create arenas and kits to populate this browser.")));
                empty.setItemMeta(meta);
            }
            entries.add(empty);
        }
        return entries;
    }

    private ItemStack createArenaItem(Arena arena) {
        Material material = menus.material("menus.overview.arena-item.material", Material.PAPER);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(menus.colored("menus.overview.arena-item.name", "&a%arena%", "%arena%", arena.getName()));
            // The lore placeholders show the world, readiness and both spawns; unset values read
            // "unset".
            meta.setLore(menus.lore(
                    "menus.overview.arena-item.lore",
                    "",
                    "%world%", arena.getWorldName() == null ? "unset" : arena.getWorldName(),
                    "%status%", arena.isReady() ? "ready" : "not ready",
                    "%spawn1%", formatLocation(arena.getSpawnOne()),
                    "%spawn2%", formatLocation(arena.getSpawnTwo())
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createKitItem(DuelKit kit) {
        // The preview icon is used directly and its meta is overwritten, with a configurable
        // material when the kit has none.
        ItemStack item = kit.getPreviewIcon();
        if (item == null) {
            item = new ItemStack(menus.material("menus.overview.kit-item.material", Material.DIAMOND_SWORD));
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Counts only non-empty, non-air stacks in the kit's storage contents, not the number
            // of slots.
            int count = 0;
            for (ItemStack stack : kit.getStorageContents()) {
                if (stack != null && stack.getType() != Material.AIR) {
                    count++;
                }
            }
            meta.setDisplayName(menus.colored("menus.overview.kit-item.name", "&b%kit%", "%kit%", kit.getName()));
            meta.setLore(menus.lore(
                    "menus.overview.kit-item.lore",
                    "",
                    "%kit%", kit.getName(),
                    "%preview%", item.getType().name(),
                    "%count%", String.valueOf(count)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Uses block coordinates, for example "world @ 10, 64, -3"; a location without a world reads
     * "unset".
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unset";
        }
        return location.getWorld().getName() + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    private List<Arena> freeArenas() {
        // Arena names are compared in lower case, so sessions and arenas whose names differ only
        // in case count as the same arena.
        Set<String> occupied = sessionsByPlayer.values().stream()
                .map(session -> session.getArena().getName().toLowerCase())
                .collect(Collectors.toSet());
        return arenaManager.getArenas().stream()
                .filter(Arena::isReady)
                .filter(arena -> !occupied.contains(arena.getName().toLowerCase()))
                .toList();
    }

    /**
     * Ends the countdown's invulnerability in both branches. The start message is sent only when
     * both players are still online.
     */
    private void finishCountdown(Player firstPlayer, Player secondPlayer, Arena arena, String kitName) {
        if (!firstPlayer.isOnline() || !secondPlayer.isOnline()) {
            firstPlayer.setInvulnerable(false);
            secondPlayer.setInvulnerable(false);
            return;
        }
        firstPlayer.setInvulnerable(false);
        secondPlayer.setInvulnerable(false);
        messages.send(firstPlayer, "duel-started", "%arena%", arena.getName(), "%kit%", kitName);
        messages.send(secondPlayer, "duel-started", "%arena%", arena.getName(), "%kit%", kitName);
    }

    /**
     * Each non-blank line gets its placeholders filled through messages.plain, with the primary
     * player as context. A leading slash is removed, and the line runs as the console.
     */
    private void runCommandList(String path, Player primaryPlayer, Player secondaryPlayer, Arena arena, String kitName, String reason) {
        List<String> commands = readCommandList(path);
        if (commands.isEmpty()) {
            return;
        }
        for (String commandLine : commands) {
            if (commandLine == null || commandLine.isBlank()) {
                continue;
            }
            // The map is rebuilt for every line. %winner% and %player% both take the primary
            // player, and %loser% and the opponent keys take the secondary one.
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("%arena%", arena == null ? "" : arena.getName());
            placeholders.put("%kit%", kitName == null ? "" : kitName);
            placeholders.put("%reason%", reason == null ? "" : reason);
            placeholders.put("%winner%", primaryPlayer == null ? "" : primaryPlayer.getName());
            placeholders.put("%loser%", secondaryPlayer == null ? "" : secondaryPlayer.getName());
            placeholders.put("%player%", primaryPlayer == null ? "" : primaryPlayer.getName());
            placeholders.put("%opponent%", secondaryPlayer == null ? "" : secondaryPlayer.getName());
            placeholders.put("%oponent%", secondaryPlayer == null ? "" : secondaryPlayer.getName());
            String resolved = messages.plain(primaryPlayer, commandLine, placeholders);
            String command = resolved.startsWith("/") ? resolved.substring(1) : resolved;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * Accepts either a list, each element turned into text, or a single string. A blank string, a
     * missing key or any other type gives no commands.
     */
    private List<String> readCommandList(String path) {
        Object value = plugin.getConfig().get(path);
        if (value instanceof List<?> list) {
            return list.stream().map(Object::toString).toList();
        }
        if (value instanceof String stringValue) {
            return stringValue.isBlank() ? List.of() : List.of(stringValue);
        }
        return List.of();
    }

    private void sendCountdownTitle(Player player, int seconds) {
        String titleText = plugin.getConfig().getString("duel.countdown-title", "&e%seconds%").replace("%seconds%", String.valueOf(seconds));
        String subtitleText = plugin.getConfig().getString("duel.countdown-subtitle", "&7Get ready");
        // Fade-in 0, stay 20 and fade-out 0 ticks, so each number lasts one second, until the next
        // countdown step replaces it.
        player.sendTitle(colorize(titleText), colorize(subtitleText), 0, 20, 0);
    }

    private String colorize(String text) {
        // Turns '&' colour codes into section-sign codes. Null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Worked example: spawns at (0, 64, 0) and (10, 64, 20) give (5, 66, 10), facing where spawn
     * one faces. If a spawn is missing, or spawn one has no world, this uses the point two blocks
     * above whichever spawn exists, and null when neither does.
     */
    private Location duelCenter(Arena arena) {
        Location spawnOne = arena.getSpawnOne();
        Location spawnTwo = arena.getSpawnTwo();
        if (spawnOne == null || spawnTwo == null || spawnOne.getWorld() == null) {
            return spawnOne != null ? spawnOne.clone().add(0, 2, 0) : spawnTwo == null ? null : spawnTwo.clone().add(0, 2, 0);
        }
        Vector midpoint = spawnOne.toVector().add(spawnTwo.toVector()).multiply(0.5);
        return new Location(spawnOne.getWorld(), midpoint.getX(), midpoint.getY() + 2.0D, midpoint.getZ(), spawnOne.getYaw(), spawnOne.getPitch());
    }

    /**
     * An offline player is shown by the first 8 characters of their UUID string.
     */
    private String playerName(UUID playerId) {
        if (playerId == null) {
            return "unknown";
        }
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Known reasons name the loser, for example "Steve died". Others are capitalised, so
     * "shutdown" becomes "Shutdown". A blank reason reads "<winner> won".
     */
    private String reasonLabel(String reason, String winnerName, String loserName) {
        if (reason == null || reason.isBlank()) {
            return winnerName + " won";
        }
        return switch (reason.toLowerCase()) {
            case "death" -> loserName + " died";
            case "quit" -> loserName + " quit";
            case "left" -> loserName + " left";
            default -> Character.toUpperCase(reason.charAt(0)) + reason.substring(1).toLowerCase();
        };
    }

    /**
     * Picks the message key by the viewer's side and the reason. Unknown or null reasons use the
     * generic other-ended or self-lost key.
     */
    private String endSubtitleKey(boolean viewerWon, String reason) {
        String normalized = reason == null ? "other-ended" : reason.toLowerCase();
        if (viewerWon) {
            return switch (normalized) {
                case "death" -> "duel-end-subtitle-other-died";
                case "quit" -> "duel-end-subtitle-other-quit";
                case "left" -> "duel-end-subtitle-other-left";
                default -> "duel-end-subtitle-other-ended";
            };
        }
        return switch (normalized) {
            case "death" -> "duel-end-subtitle-self-died";
            case "quit" -> "duel-end-subtitle-self-quit";
            case "left" -> "duel-end-subtitle-self-left";
            default -> "duel-end-subtitle-self-lost";
        };
    }
}
