/* Stand-in for the Paper API: plug-ins and event dispatch. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds plug-ins and runs event handlers. */
public interface PluginManager {

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers by priority; a throwing handler is logged and the rest still run. */
    void callEvent(Event event);
}
