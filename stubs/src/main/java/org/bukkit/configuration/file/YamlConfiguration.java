// Stand-in for the Bukkit API: a YAML file configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.load(file);
        } catch (Exception ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
            return new YamlConfiguration();
        }
        return config;
    }

    /** Reads the file's keys as paths, so they are split on the separator that the options hold. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        try {
            Object data = yaml().load(text);
            if (data instanceof Map<?, ?> map) map.forEach((key, value) -> set(String.valueOf(key), value));
            else if (data != null) throw new IllegalArgumentException("top level is not a map");
        } catch (RuntimeException ex) {
            throw new InvalidConfigurationException(ex.getMessage());
        }
    }

    public YamlConfigurationOptions options() {
        return new YamlConfigurationOptions(this);
    }

    @Override
    public String saveToString() {
        return isEmpty() ? "" : yaml().dump(toPlain(this));
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }
}
