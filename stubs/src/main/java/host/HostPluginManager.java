// Stand-in server: enabled plug-ins and the event handlers they registered.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class HostPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final HostServer server;
    private final Set<String> otherPlugins;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** The other plug-ins are present and enabled by name. */
    public HostPluginManager(HostServer server, Collection<String> otherPlugins) {
        this.server = server;
        this.otherPlugins = Set.copyOf(otherPlugins);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        if (otherPlugins.contains(name)) return true;
        return plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    /** Every method marked @EventHandler with one Event parameter, in the listener's class and its parents. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // EventPriority and ignoreCancelled are not read, so handlers run in registration
                // order and even on cancelled events, unlike Bukkit.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, method));
                }
            }
        }
    }

    /** Calls each handler whose parameter type accepts the event, in registration order. */
    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin.getName(), ex.getCause());
                ex.getCause().printStackTrace();
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Calls onEnable; a failure is logged and the plug-in disabled. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (!plugins.contains(plugin)) plugins.add(plugin);
        // No PluginEnableEvent is fired here, nor PluginDisableEvent on disabling, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            ex.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and drops its handlers. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (RuntimeException | LinkageError ex) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
                ex.printStackTrace();
            }
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
