// Stand-in for the Bukkit API: the server console, which holds every permission.
package org.bukkit.command;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    /** Stand-in only: the server makes its console. */
    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) server.print("CONSOLE: " + line);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
