// Stand-in server host: the console start; runs the plug-in and reads one action a line from standard input
// (join, player commands, tab, chat, click, put, close, menu, tp, damage, quit, tick, papi, region, console, stop).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class Console {
    private Console() {
    }

    /** Arguments name the other plug-ins present (PlaceholderAPI, WorldGuard); end of input acts as stop. */
    public static void main(String[] args) throws IOException {
        Host host = new Host(new File("plugins/CDuels"), args);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            try {
                if (!act(host, line)) break;
            } catch (RuntimeException ex) {
                ((HostServer) Bukkit.getServer()).print("[Console] error: " + ex);
            }
        }
        host.stop();
    }

    /** Runs one action; false on stop. */
    private static boolean act(Host host, String line) {
        String[] w = line.strip().split("\\s+");
        if (w.length > 1 && w[1].startsWith("/") && host.player(w[0]) != null) {
            host.command(host.player(w[0]), rest(line, 1));
            return true;
        }
        switch (w[0]) {
            case "join" -> host.join(arg(w, 1), w.length > 2 && w[2].equals("op"));
            case "tab" -> host.tab(player(host, w, 1), rest(line, 2));
            case "chat" -> host.chat(player(host, w, 1), rest(line, 2));
            case "click" -> host.click(player(host, w, 1), whole(w, 2));
            case "put" -> host.put(player(host, w, 1), whole(w, 2), Material.valueOf(arg(w, 3).toUpperCase(Locale.ROOT)), w.length > 4 ? whole(w, 4) : 1);
            case "close" -> host.close(player(host, w, 1));
            case "menu" -> host.menu(player(host, w, 1));
            case "tp" -> host.teleport(player(host, w, 1), arg(w, 2), number(w, 3), number(w, 4), number(w, 5));
            case "damage" -> host.damage(arg(w, 1).equals("-") ? null : player(host, w, 1), player(host, w, 2), number(w, 3));
            case "quit" -> host.quit(player(host, w, 1));
            case "tick" -> host.tick(w.length > 1 ? whole(w, 1) : 1);
            case "papi" -> host.papi(player(host, w, 1), rest(line, 2));
            case "region" -> host.region(arg(w, 1), arg(w, 2), number(w, 3), number(w, 4), number(w, 5), number(w, 6), number(w, 7), number(w, 8));
            case "console" -> host.command(host.console(), rest(line, 1));
            case "stop" -> {
                return false;
            }
            default -> throw new IllegalArgumentException("unknown action " + w[0]);
        }
        return true;
    }

    /** The line after its first n words, spacing kept (a trailing space too). */
    private static String rest(String line, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
        }
        String rest = line.substring(Math.min(i + 1, line.length()));
        if (rest.isBlank()) throw new IllegalArgumentException("missing text");
        return rest;
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing argument " + index);
        return words[index];
    }

    private static int whole(String[] words, int index) {
        return Integer.parseInt(arg(words, index));
    }

    private static double number(String[] words, int index) {
        return Double.parseDouble(arg(words, index));
    }

    private static Player player(Host host, String[] words, int index) {
        Player player = host.player(arg(words, index));
        if (player == null) throw new IllegalArgumentException("no player " + words[index] + " online");
        return player;
    }
}
