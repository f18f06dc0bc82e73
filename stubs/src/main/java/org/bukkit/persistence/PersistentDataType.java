// Stand-in for the Bukkit API: how a value is kept in a PersistentDataContainer.
package org.bukkit.persistence;

public final class PersistentDataType<T, Z> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<Z> complexType;

    private PersistentDataType(Class<Z> complexType) {
        this.complexType = complexType;
    }

    Class<Z> complexType() {
        return complexType;
    }
}
