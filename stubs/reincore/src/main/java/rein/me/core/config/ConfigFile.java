/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). ConfigFile: one YAML file in a plug-in's data folder, written from the default
 * bundled in the plug-in jar when missing, loaded, and re-read on reload().
 */
package rein.me.core.config;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A YAML configuration file of a plug-in, kept loaded in memory. */
public final class ConfigFile {

    private final Plugin plugin;
    private final String path;
    private final File file;
    // Read from the async chat thread while reload() swaps it on the main thread.
    private volatile YamlConfiguration config;

    /**
     * @param path the file's path inside the data folder and inside the jar, e.g. "channels/staff.yml"
     */
    public ConfigFile(Plugin plugin, String path) {
        this.plugin = plugin;
        this.path = path;
        this.file = new File(plugin.getDataFolder(), path);
        reload();
    }

    /** @return the loaded configuration */
    public YamlConfiguration get() {
        return config;
    }

    /** Reads the file again, first writing the bundled default if the file was deleted. */
    public void reload() {
        // A path the jar has no default for starts as an empty configuration.
        if (!file.exists() && plugin.getResource(path) != null) {
            plugin.saveResource(path, false);
        }
        config = YamlConfiguration.loadConfiguration(file);
    }
}
