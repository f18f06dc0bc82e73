// Stand-in for the Bukkit API: values kept on an item's meta under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        values.put(key, type.complexType().cast(value));
    }

    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return type.complexType().isInstance(values.get(key));
    }

    /** Null when missing; a value of another type is an error. */
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        if (value != null && !type.complexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.complexType().getSimpleName());
        }
        return type.complexType().cast(value);
    }

    /** Stand-in only: a copy for cloned meta. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
