// Stand-in for the Bukkit API: how a value is kept in a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<Z> getComplexType();
}
