// Stand-in for the Bukkit API: values kept on an item's meta under namespaced keys (host.HostItemMeta holds one).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);

    /** Null when missing. */
    <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type);
}
