// Stand-in for the Bukkit API: a command with its plugin.yml settings.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = List.of();
    /**
     * This starts empty, whereas Bukkit's Command starts with "/" plus the name as its usage.
     */
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }
}
