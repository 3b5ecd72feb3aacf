// Stand-in for the Paper API's org.bukkit.plugin.PluginManager: plug-in registry, enabling and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    /** The plug-ins in load order. */
    public List<Plugin> getPluginList() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) { setEnabled(plugin, true); }
    public void disablePlugin(Plugin plugin) { setEnabled(plugin, false); }

    private void setEnabled(Plugin p, boolean on) {
        if (p.isEnabled() == on) return;
        p.getLogger().info((on ? "Enabling " : "Disabling ") + p.getName() + " v" + p.getDescription().getVersion());
        try {
            ((JavaPlugin) p).setEnabled(on);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while " + (on ? "enabling " : "disabling ") + p.getName(), t);
            if (on) disablePlugin(p);
        }
        if (!on) {
            Bukkit.getScheduler().cancelTasks(p);
            handlers.removeIf(h -> h.plugin == p);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, not inherited public ones
        // as in Paper.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order with no priorities, and a cancelled event still
        // reaches every handler; Paper orders handlers by EventPriority and can skip cancelled
        // events.
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(),
                        e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}
