// Stand-in server: a YAML section read and written by paths (split on '.' unless the options set
// another separator) over nested sections.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class HostSection implements ConfigurationSection {
    /** The key that marks a map as a saved object, and the class names it holds. */
    protected static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";
    private static final String LOCATION_TYPE = "org.bukkit.Location";

    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The configuration this section belongs to; its separator splits every path below it. */
    private final HostSection root;
    private char separator = '.';

    public HostSection() {
        this.root = this;
    }

    private HostSection(HostSection root) {
        this.root = root;
    }

    public void setPathSeparator(char separator) {
        this.separator = separator;
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf(root.separator);
        // An empty path gives null here; Bukkit returns the section itself, and also falls back to
        // default values, which this stub lacks.
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Null removes the path; a map becomes a section. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf(root.separator);
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, fromPlain(value, true));
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof HostSection)) {
            if (value == null) return;
            values.put(head, new HostSection(root));
        }
        ((HostSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    /** Numbers and booleans are given as text; other types give the default. */
    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // Bukkit's getString gives the text of any non-null value, not only of these types.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) out.add(item.toString());
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) out.add(map);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    /** The keys of this section; deep gives every path below it. */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String key : child.getKeys(true)) keys.add(entry.getKey() + root.separator + key);
            }
        }
        return keys;
    }

    /** YAML data to values: maps become sections (only outside lists; keys are paths) or, when marked, objects. */
    private Object fromPlain(Object value, boolean sectionize) {
        if (value instanceof Map<?, ?> map) {
            if (map.containsKey(TYPE_KEY)) return deserialize(map);
            if (sectionize) {
                HostSection section = new HostSection(root);
                map.forEach((key, item) -> {
                    if (item != null) section.set(String.valueOf(key), item);
                });
                return section;
            }
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((key, item) -> out.put(key, fromPlain(item, false)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(fromPlain(item, false));
            return out;
        }
        return value;
    }

    /** Values to YAML data: sections and maps become maps, items and locations marked maps. */
    protected static Object toPlain(Object value) {
        if (value instanceof HostSection section) return toPlain(section.values);
        if (value instanceof ItemStack item) return marked(ITEM_TYPE, item.serialize());
        if (value instanceof Location location) return marked(LOCATION_TYPE, location.serialize());
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((key, item) -> out.put(key, toPlain(item)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(toPlain(item));
            return out;
        }
        if (value instanceof Enum<?> constant) return constant.name();
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        // Other objects, including other ConfigurationSerializable types, are saved as their
        // toString text; Bukkit saves serializable ones as marked maps.
        return value.toString();
    }

    protected boolean isEmpty() {
        return values.isEmpty();
    }

    private static Map<String, Object> marked(String type, Map<String, Object> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(TYPE_KEY, type);
        fields.forEach((key, item) -> out.put(key, toPlain(item)));
        return out;
    }

    private Object deserialize(Map<?, ?> map) {
        Map<String, Object> fields = new LinkedHashMap<>();
        map.forEach((key, item) -> fields.put(String.valueOf(key), fromPlain(item, false)));
        Object type = fields.remove(TYPE_KEY);
        if (ITEM_TYPE.equals(type)) return ItemStack.deserialize(fields);
        if (LOCATION_TYPE.equals(type)) return Location.deserialize(fields);
        // Only these two class names are known; Bukkit resolves any registered
        // ConfigurationSerializable class or alias.
        throw new IllegalArgumentException("Unknown serialized type " + type);
    }
}
