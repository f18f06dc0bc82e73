/*
 * Reads menu.yml into one YamlConfiguration and answers typed lookups against it, each with a
 * caller-supplied default used when the path is absent. item builds a menu ItemStack from the
 * material, name and lore keys under a base path. Its text goes through the placeholder pairs
 * first, and then & color codes become chat colors. reload replaces the whole configuration, so
 * later lookups see the new file.
 */
package capy.cduels.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Service for managing GUI menu configurations loaded from menu.yml.
 * <p>
 * Provides helper methods for creating themed items, applying placeholders,
 * and formatting lore with color codes.
 */
public class MenuService {
    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration menus;

    public MenuService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "menu.yml");
        reload();
    }

    public void reload() {
        // A missing or unreadable file yields an empty configuration, so every lookup falls back
        // to its default.
        menus = YamlConfiguration.loadConfiguration(file);
    }

    public String string(String path, String def) {
        return menus.getString(path, def);
    }

    public int integer(String path, int def) {
        return menus.getInt(path, def);
    }

    public boolean bool(String path, boolean def) {
        return menus.getBoolean(path, def);
    }

    public Material material(String path, Material def) {
        String raw = menus.getString(path, def.name());
        try {
            // Matching ignores case, so diamond_sword gives DIAMOND_SWORD; an unknown name returns
            // the default.
            return Material.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    public String colored(String path, String def, String... replacements) {
        String value = applyPlaceholders(string(path, def), replacements);
        return colorize(value);
    }

    public ItemStack item(String basePath, Material defMaterial, String defName, String defLore, String... replacements) {
        Material mat = material(basePath + ".material", defMaterial);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colored(basePath + ".name", defName, replacements));
            meta.setLore(lore(basePath + ".lore", defLore, replacements));
            item.setItemMeta(meta);
        }
        return item;
    }

    public List<String> lore(String path, String fallbackSingle, String... replacements) {
        List<String> raw = menus.getStringList(path);
        // A configured list wins; otherwise one fallback line is used, and a null or blank
        // fallback gives no lore.
        if (raw.isEmpty() && fallbackSingle != null && !fallbackSingle.isBlank()) {
            raw = List.of(fallbackSingle);
        }

        List<String> out = new ArrayList<>();
        for (String line : raw) {
            out.add(colorize(applyPlaceholders(line, replacements)));
        }
        return out;
    }

    private String applyPlaceholders(String text, String... replacements) {
        String out = (text == null) ? "" : text;
        // Arguments are read as search/replace pairs and applied in order, and a trailing unpaired
        // element is ignored. For example, %kit% then Tank turns Kit Editor: %kit% into Kit
        // Editor: Tank.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace(replacements[i], replacements[i + 1]);
        }
        return out;
    }

    private String colorize(String text) {
        // Null becomes an empty string before the & codes are translated.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    public YamlConfiguration raw() {
        return menus;
    }
}
