// Stand-in for the Bukkit API: the options of a YAML configuration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    /** The character that splits paths into keys, '.' until it is set. */
    public YamlConfigurationOptions pathSeparator(char separator) {
        config.setPathSeparator(separator);
        return this;
    }
}
