// Stand-in server: the console, which holds every permission.
package host;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public class HostConsole implements ConsoleCommandSender {
    private final HostServer server;

    /** The server makes its console. */
    public HostConsole(HostServer server) {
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
