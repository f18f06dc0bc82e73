/*
 * Fetches the latest plugin version as plain text from compatibility.update-check.url and compares
 * it with the installed version. The URL and installed version are read on the calling thread. The
 * request and the callback then run in an asynchronous scheduler task, so a callback that touches
 * the server must hand work back to the main thread. A blank URL, a bad status and an exception
 * each reach the callback as a failed Result.
 */
package capy.cduels.data;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks compatibility.update-check.url for the latest version as plain text, off the main thread;
 * the callback runs on that thread too.
 */
public class UpdateChecker {
    private final JavaPlugin plugin;

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void check(Consumer<Result> callback) {
        String url = plugin.getConfig().getString("compatibility.update-check.url", "");
        String installed = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (url == null || url.isBlank()) {
                callback.accept(new Result(false, installed, false, "no compatibility.update-check.url set"));
                return;
            }
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                String latest = response.body().trim();
                // A 200 with an empty body fails just as any other status does. Failures report
                // the installed version as latest, with updateAvailable false.
                if (response.statusCode() != 200 || latest.isEmpty()) {
                    callback.accept(new Result(false, installed, false, "HTTP " + response.statusCode() + " from " + url));
                    return;
                }
                // Versions are compared as exact strings with no ordering. Any difference, older
                // or newer, sets updateAvailable.
                callback.accept(new Result(true, latest, !latest.equals(installed), "latest version " + latest));
            } catch (Exception ex) {
                callback.accept(new Result(false, installed, false, ex.toString()));
            }
        });
    }

    /**
     * success is false for any failure, and message then holds the reason.
     */
    public record Result(boolean success, String latestVersion, boolean updateAvailable, String message) {
    }
}
