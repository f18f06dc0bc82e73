/*
 * Keeps every duel kit in memory under its lower-cased name and mirrors that map to kits.yml. load
 * rebuilds the map from the file at construction, and each change through saveKit or removeKit
 * rewrites the whole file. Editing happens in a chest GUI: slots 0–40 carry the kit, and higher
 * slots hold buttons and filler. openEditor records a per-player session before showing the GUI,
 * and markCancel or saveSession then ends it, with saveSession turning the inventory back into a
 * kit. Menu sizes, titles, items and slots all come from MenuService.
 */
package capy.cduels.data;

import capy.cduels.gui.KitEditorHolder;
import capy.cduels.gui.KitEditorLayoutHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages duel kits including storage, persistence, and GUI editing.
 * <p>
 * Kits are saved to {@code kits.yml} and contain both storage contents and armor.
 * The kit editor provides a GUI for creating/editing kits with full inventory
 * (36 storage + 5 armor/offhand slots).
 */
public class KitManager {
    private final JavaPlugin plugin;
    private final MenuService menus;
    private final File file;
    /**
     * Maps the lower-cased name to the kit, while the kit keeps its name's original case for
     * display and file keys. Insertion order is kept, so getKitNames lists kits in file or
     * creation order, and replacing a kit keeps its place.
     */
    private final Map<String, DuelKit> kits = new LinkedHashMap<>();
    /**
     * Holds at most one open editor session per player, keyed by UUID; a new openEditor call
     * replaces the old one.
     */
    private final Map<UUID, KitEditorSession> sessions = new LinkedHashMap<>();

    public KitManager(JavaPlugin plugin, MenuService menus) {
        this.plugin = plugin;
        this.menus = menus;
        this.file = new File(plugin.getDataFolder(), "kits.yml");
        load();
    }

    public void load() {
        // Cleared first so a reload drops kits that are no longer in the file.
        kits.clear();
        YamlConfiguration config = new YamlConfiguration();
        // Paths are split on a space, which a command argument never holds, so a kit name with
        // dots stays one key.
        config.options().pathSeparator(' ');
        try {
            // A missing file leaves the config empty, so no kits load; a read or parse error is
            // logged instead of thrown, so the constructor still completes.
            if (file.isFile()) config.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            plugin.getLogger().severe("Failed to load kits.yml: " + ex.getMessage());
        }
        ConfigurationSection root = config.getConfigurationSection("kits");
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(key);
            if (sec == null) continue;

            List<?> storageList = sec.getList("storage", new ArrayList<>());
            // Always 36 slots, whatever the stored list length.
            ItemStack[] storage = toArray(storageList, 36);

            ItemStack helmet = sec.getItemStack("helmet");
            ItemStack chestplate = sec.getItemStack("chestplate");
            ItemStack leggings = sec.getItemStack("leggings");
            ItemStack boots = sec.getItemStack("boots");
            ItemStack offhand = sec.getItemStack("offhand");

            DuelKit kit = new DuelKit(key, storage, helmet, chestplate, leggings, boots, offhand);
            // Keys that differ only in case land on one entry, and the later one replaces the
            // earlier.
            kits.put(key.toLowerCase(), kit);
        }
    }

    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        // As in load, a name with dots stays one key.
        config.options().pathSeparator(' ');
        // Built from a fresh config each time, so the file holds exactly the kits in memory and
        // removed kits vanish from it.
        for (DuelKit kit : kits.values()) {
            String path = "kits " + kit.getName();
            config.set(path + " storage", toList(kit.getStorageContents()));
            // Indexes 36–40 of the editor layout hold helmet, chestplate, leggings, boots and
            // offhand, matching the slots the layout guide shows.
            ItemStack[] editor = kit.toEditorContents();
            config.set(path + " helmet", editor[36]);
            config.set(path + " chestplate", editor[37]);
            config.set(path + " leggings", editor[38]);
            config.set(path + " boots", editor[39]);
            config.set(path + " offhand", editor[40]);
        }

        try {
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save kits.yml: " + ex.getMessage());
        }
    }

    public List<String> getKitNames() {
        List<String> names = new ArrayList<>();
        // Returns display names, not the lower-cased keys, in map order.
        for (DuelKit k : kits.values()) names.add(k.getName());
        return names;
    }

    public DuelKit getKit(String name) {
        // Lookup ignores case; a null name throws NullPointerException.
        return kits.get(name.toLowerCase());
    }

    public boolean removeKit(String name) {
        DuelKit removed = kits.remove(name.toLowerCase());
        if (removed != null) {
            // The file is rewritten only when a kit was actually removed.
            save();
            return true;
        }
        return false;
    }

    public void saveKit(DuelKit kit) {
        // Replaces any kit with the same name in any case, then rewrites kits.yml.
        kits.put(kit.getName().toLowerCase(), kit);
        save();
    }

    public boolean openCreateEditor(Player player, String kitName) {
        return openEditor(player, kitName, null);
    }

    /**
     * An unknown kit opens nothing and returns false, so the caller can answer kit-not-found.
     */
    public boolean openEditEditor(Player player, String kitName) {
        DuelKit kit = getKit(kitName);
        // Passes the stored name rather than the typed one, so the session and the saved kit keep
        // the kit's original capitalization.
        return kit != null && openEditor(player, kit.getName(), kit);
    }

    /**
     * With a null kit the editor opens empty, as a create does.
     */
    private boolean openEditor(Player player, String kitName, DuelKit kit) {
        // Null or blank names are refused before any inventory is built.
        if (kitName == null || kitName.isBlank()) return false;
        
        int size = menus.integer("menus.kit-editor.size", 54);
        String title = menus.colored("menus.kit-editor.title", "&8Kit Editor: %kit%", "%kit%", kitName);
        // The holder is created before the inventory exists, so it is linked to it afterwards; it
        // also carries the kit name.
        Inventory inv = Bukkit.createInventory(new KitEditorHolder(kitName), size, title);
        KitEditorHolder holder = (KitEditorHolder) inv.getHolder();
        if (holder != null) holder.setInventory(inv);

        // A create uses an all-null array, so every kit slot starts empty.
        ItemStack[] contents = (kit != null) ? kit.toEditorContents() : new ItemStack[size];
        // Slots 0–40 are the kit area, and a menu smaller than 41 slots copies only what fits. For
        // example, size 36 keeps the storage slots but no armor or offhand.
        int maxEditorSlot = Math.min(size, 41);
        for (int i = 0; i < maxEditorSlot; i++) {
            // Items are cloned so changes in the GUI do not touch the stored kit before a save;
            // air becomes null so the slot reads as empty.
            inv.setItem(i, i < contents.length ? cloneItem(contents[i]) : null);
        }

        // Buttons are placed before the filler loop so they are not covered by filler. A
        // configured slot below 41 would overwrite a kit slot.
        inv.setItem(menus.integer("menus.kit-editor.buttons.layout-help.slot", 41),
                menus.item("menus.kit-editor.buttons.layout-help", Material.BOOK, "&bLayout Guide", "&7Open a menu with example slots."));
        inv.setItem(menus.integer("menus.kit-editor.buttons.save.slot", 45),
                menus.item("menus.kit-editor.buttons.save", Material.LIME_CONCRETE, "&aSave Kit", "&7Click to save this kit."));
        inv.setItem(menus.integer("menus.kit-editor.buttons.cancel.slot", 49),
                menus.item("menus.kit-editor.buttons.cancel", Material.RED_CONCRETE, "&cCancel", "&7Discard changes and close."));

        if (menus.bool("menus.kit-editor.filler.enabled", true)) {
            // Starts at the first slot past the kit area, so filler never lands in kit slots, and
            // skips occupied slots so the buttons stay.
            for (int i = maxEditorSlot; i < size; i++) {
                if (inv.getItem(i) == null) inv.setItem(i, createFiller());
            }
        }

        // The session is stored before the inventory opens and replaces any earlier one for this
        // player.
        sessions.put(player.getUniqueId(), new KitEditorSession(player.getUniqueId(), kitName, inv));
        player.openInventory(inv);
        return true;
    }

    public boolean openLayoutGuide(Player player) {
        // Only a player with an open editor session can open the guide, and the session stays in
        // place while the guide is shown.
        KitEditorSession session = getSession(player.getUniqueId());
        if (session == null) return false;

        // Never below 54, so the default entry slots 36–40 and button slots 45 and 49 fit.
        int size = Math.max(54, menus.integer("menus.kit-editor-layout.size", 54));
        String title = menus.colored("menus.kit-editor-layout.title", "&8Kit Layout Guide");
        Inventory guide = Bukkit.createInventory(new KitEditorLayoutHolder(session.getKitName()), size, title);
        KitEditorLayoutHolder holder = (KitEditorLayoutHolder) guide.getHolder();
        if (holder != null) holder.setInventory(guide);

        // By default each entry sits at the editor slot it describes, 36 to 40.
        guide.setItem(menus.integer("menus.kit-editor-layout.entries.helmet.slot", 36),
                menus.item("menus.kit-editor-layout.entries.helmet", Material.LEATHER_HELMET, "&eHelmet Slot", "&7In the editor, put helmet items in slot &f36&7."));
        guide.setItem(menus.integer("menus.kit-editor-layout.entries.chestplate.slot", 37),
                menus.item("menus.kit-editor-layout.entries.chestplate", Material.LEATHER_CHESTPLATE, "&eChestplate Slot", "&7In the editor, put chestplates in slot &f37&7."));
        guide.setItem(menus.integer("menus.kit-editor-layout.entries.leggings.slot", 38),
                menus.item("menus.kit-editor-layout.entries.leggings", Material.LEATHER_LEGGINGS, "&eLeggings Slot", "&7In the editor, put leggings in slot &f38&7."));
        guide.setItem(menus.integer("menus.kit-editor-layout.entries.boots.slot", 39),
                menus.item("menus.kit-editor-layout.entries.boots", Material.LEATHER_BOOTS, "&eBoots Slot", "&7In the editor, put boots in slot &f39&7."));
        guide.setItem(menus.integer("menus.kit-editor-layout.entries.offhand.slot", 40),
                menus.item("menus.kit-editor-layout.entries.offhand", Material.SHIELD, "&eOffhand Slot", "&7In the editor, put offhand item in slot &f40&7."));

        guide.setItem(layoutBackSlot(), menus.item("menus.kit-editor-layout.buttons.back", Material.OAK_DOOR, "&eBack", "&7Return to kit editor."));
        guide.setItem(layoutCloseSlot(), menus.item("menus.kit-editor-layout.buttons.close", Material.BARRIER, "&cClose", "&7Close this menu."));

        // With no layout-specific setting, the editor's filler setting decides; when both are
        // absent, filler is on.
        boolean fillLayoutEmpty = menus.bool("menus.kit-editor-layout.filler.enabled", menus.bool("menus.kit-editor.filler.enabled", true));
        if (fillLayoutEmpty) {
            ItemStack filler = createFiller();
            // The whole menu is filled here, not just slots past 40, because the guide has no
            // editable area.
            for (int i = 0; i < size; i++) {
                if (guide.getItem(i) == null) guide.setItem(i, filler);
            }
        }

        player.openInventory(guide);
        return true;
    }

    public KitEditorSession getSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
    }

    public void markCancel(UUID uuid) {
        KitEditorSession s = sessions.get(uuid);
        // Only flags the session; it stays registered until saveSession or removeSession.
        if (s != null) s.setCancelled(true);
    }

    public boolean saveSession(UUID uuid, Inventory inv) {
        // Removed before the checks, so a session is consumed once: a later call returns false,
        // and a cancelled session is dropped without saving.
        KitEditorSession s = sessions.remove(uuid);
        if (s == null || s.isCancelled()) return false;

        // The kit takes the session's name and every slot of the inventory, and replaces any kit
        // of that name.
        DuelKit kit = DuelKit.fromEditor(s.getKitName(), inv.getContents());
        saveKit(kit);
        return true;
    }

    public boolean hasKit(String name) {
        return kits.containsKey(name.toLowerCase());
    }

    /**
     * These getters use the same keys and defaults as the menu builders, so slot lookups match
     * where the buttons were placed.
     */
    public int editorLayoutHelpSlot() {
        return menus.integer("menus.kit-editor.buttons.layout-help.slot", 41);
    }

    public int editorSaveSlot() {
        return menus.integer("menus.kit-editor.buttons.save.slot", 45);
    }

    public int editorCancelSlot() {
        return menus.integer("menus.kit-editor.buttons.cancel.slot", 49);
    }

    public int layoutBackSlot() {
        return menus.integer("menus.kit-editor-layout.buttons.back.slot", 45);
    }

    public int layoutCloseSlot() {
        return menus.integer("menus.kit-editor-layout.buttons.close.slot", 49);
    }

    private static ItemStack[] toArray(List<?> list, int size) {
        ItemStack[] arr = new ItemStack[size];
        // Copies up to size entries: shorter lists leave trailing nulls, longer ones are cut, and
        // anything not an ItemStack stays null. For example, a 3-item list fills slots 0–2 and
        // leaves 3–35 empty.
        for (int i = 0; i < size && i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof ItemStack item) arr[i] = item;
        }
        return arr;
    }

    private static List<ItemStack> toList(ItemStack[] contents) {
        List<ItemStack> list = new ArrayList<>();
        // Null slots are kept, so each item's list index stays its slot when toArray reads it
        // back.
        Collections.addAll(list, contents);
        return list;
    }

    private static ItemStack cloneItem(ItemStack item) {
        // Null and air both come out as null.
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    private static ItemStack createFiller() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single space hides the pane's default name in the tooltip.
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Links a player to the kit name and inventory being edited, plus a cancel flag that starts
     * false.
     */
    public static class KitEditorSession {
        private final UUID playerId;
        private final String kitName;
        private final Inventory inventory;
        private boolean cancelled;

        public KitEditorSession(UUID playerId, String kitName, Inventory inventory) {
            this.playerId = playerId;
            this.kitName = kitName;
            this.inventory = inventory;
        }

        public UUID getPlayerId() { return playerId; }
        public String getKitName() { return kitName; }
        public Inventory getInventory() { return inventory; }
        public boolean isCancelled() { return cancelled; }
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }
}
