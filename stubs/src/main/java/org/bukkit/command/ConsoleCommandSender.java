// Stand-in for the Bukkit API: the server console (host.HostConsole implements it).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
