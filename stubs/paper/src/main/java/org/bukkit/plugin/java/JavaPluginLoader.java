/* Stand-in for the Paper API: makes, enables and disables JavaPlugin instances for the server. */
package org.bukkit.plugin.java;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** The server's hook into JavaPlugin. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /** Creates the plug-in's main class (already loaded by the server's class loader). */
    public static JavaPlugin create(Server server, Class<? extends JavaPlugin> main, PluginDescriptionFile description,
            File dataFolder, Path source, Logger logger) throws ReflectiveOperationException {
        JavaPlugin.PENDING.set(new JavaPlugin.Init(server, description, dataFolder, source, logger));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /** Marks the plug-in enabled and runs onEnable. */
    public static void enablePlugin(JavaPlugin plugin) {
        if (plugin.enabled) return;
        plugin.enabled = true;
        plugin.onEnable();
    }

    /** Runs onDisable and marks the plug-in disabled. */
    public static void disablePlugin(JavaPlugin plugin) {
        if (!plugin.enabled) return;
        plugin.enabled = false;
        plugin.onDisable();
    }
}
