// Stand-in for the Bukkit API: the contents of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;
    private final List<String> authors = new ArrayList<>();

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit throws InvalidDescriptionException here and also rejects names with characters
        // other than letters, digits, spaces, dots, dashes and underscores.
        if (!(data instanceof Map<?, ?> map) || map.get("name") == null || map.get("version") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        this.yaml = map;
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") instanceof List<?> list) list.forEach(author -> authors.add(String.valueOf(author)));
    }

    /**
     * Returned as written, while Bukkit turns spaces in the name into underscores.
     */
    public String getName() { return yaml.get("name").toString(); }
    public String getVersion() { return yaml.get("version").toString(); }
    public String getMain() { return yaml.get("main").toString(); }
    public List<String> getAuthors() { return List.copyOf(authors); }

    /** Each command's name and its settings (aliases, usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return sections("commands");
    }

    /** Stand-in only: each declared permission and its settings (default, children). */
    public Map<String, Map<String, Object>> getPermissionSettings() {
        return sections("permissions");
    }

    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> map) {
            map.forEach((name, settings) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (settings instanceof Map<?, ?> given) given.forEach((k, v) -> values.put(String.valueOf(k), v));
                out.put(String.valueOf(name), values);
            });
        }
        return out;
    }
}
