// Stand-in for the Bukkit API: a command of plugin.yml, run by the executor the plug-in sets.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public in the stand-in so the host can build commands from plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a false result sends the usage. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled owner just fails here, where Bukkit throws; no permission check is made.
        boolean success = owner.isEnabled() && executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", commandLabel));
        return success;
    }

    /** Stand-in only: the completer's suggestions (none without one). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null || !owner.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
