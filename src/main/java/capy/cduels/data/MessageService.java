package capy.cduels.data;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends the chat lines of messages.yml. Replacements are search/replacement pairs applied in
 * order, as in MenuService; %prefix% takes the "prefix" key.
 */
public class MessageService {
    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }

    public void reload() {
        // A missing file gives an empty config, so every message is then empty and send prints
        // nothing.
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A missing or empty message sends nothing, so a line can be switched off by blanking it.
     */
    public void send(CommandSender sender, String key, String... replacements) {
        String text = raw(key, replacements);
        // Checked after %prefix% and the replacements are filled, so a key holding only "%prefix%"
        // with an empty prefix is also silent.
        if (text.isEmpty()) return;
        // "&" colour codes are translated only here; plainKey and plain leave them as they are.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }

    /**
     * The text of a key with its placeholders filled, colour codes left for the caller.
     */
    public String plainKey(Player player, String key, String... replacements) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        // Pairs are read two at a time and a trailing unpaired item is ignored. A repeated search
        // key keeps its last replacement.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            placeholders.put(replacements[i], replacements[i + 1]);
        }
        // raw is called without replacements, so %prefix% is filled before the map is applied.
        return plain(player, raw(key), placeholders);
    }

    /**
     * Fills the given placeholders, then the player's PlaceholderAPI ones when that plug-in is
     * enabled and compatibility.placeholderapi allows it.
     */
    public String plain(Player player, String text, Map<String, String> placeholders) {
        // A null text becomes "", so callers always get a string back.
        String out = text == null ? "" : text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace(entry.getKey(), entry.getValue());
        }
        // PlaceholderAPI runs last, after the given placeholders, and only for a non-null player.
        // It is on unless the config turns it off.
        if (player != null && plugin.getConfig().getBoolean("compatibility.placeholderapi", true)
                && plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            out = PlaceholderAPI.setPlaceholders(player, out);
        }
        return out;
    }

    private String raw(String key, String... replacements) {
        // The message and the prefix both default to "". %prefix% is replaced before the pairs, so
        // a pair cannot replace it.
        String out = messages.getString(key, "").replace("%prefix%", messages.getString("prefix", ""));
        // Applied in order, so a later pair also sees text put in by an earlier one, e.g. ("%a%",
        // "%b%", "%b%", "x") turns "%a%" into "x".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace(replacements[i], replacements[i + 1]);
        }
        return out;
    }
}
