// Stand-in for the Bukkit API: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import host.HostServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in only: what the server gives a new plug-in before enabling it. */
    public final void init(HostServer server, File dataFolder, PluginDescriptionFile description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = server.lineLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final PluginDescriptionFile getDescription() { return description; }
    @Override public final String getName() { return description.getName(); }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Stand-in only (protected in a real server): runs onEnable or onDisable on a change. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    /** config.yml in the data folder, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Bukkit also takes defaults from the bundled config.yml, which this stub does not.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), ex);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a class-path resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** A command of this plug-in's plugin.yml, by name or alias. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
