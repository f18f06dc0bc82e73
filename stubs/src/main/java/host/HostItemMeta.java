// Stand-in server: an item's display name, lore and persistent data.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class HostItemMeta implements ItemMeta {
    /** Values under namespaced keys, copied with the meta. */
    private static final class DataContainer implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
            // The value is stored as given, so the type's toPrimitive and fromPrimitive are never
            // called and a null value is accepted; Bukkit stores the converted primitive and
            // rejects null.
            values.put(key, type.getComplexType().cast(value));
        }

        /** A value of another type is an error. */
        @Override
        public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
            Object value = values.get(key);
            if (value != null && !type.getComplexType().isInstance(value)) {
                throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
            }
            return type.getComplexType().cast(value);
        }
    }

    private String displayName;
    private List<String> lore;
    private DataContainer data = new DataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }

    /** Empty text when no name is set. */
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }

    @Override public void setDisplayName(String name) { displayName = name; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    /** A copy, or null when no lore is set. */
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = getLore();
            copy.data = new DataContainer();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
