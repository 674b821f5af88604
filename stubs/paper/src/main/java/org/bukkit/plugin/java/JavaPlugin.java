/* Stand-in for the Paper API: the base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in: its description, data folder, config.yml and the files bundled in its own jar or
 * classes folder. Made only by {@link JavaPluginLoader#create}.
 */
public abstract class JavaPlugin implements Plugin {

    /** What the loader hands to the constructor of the plug-in it is making. */
    record Init(Server server, PluginDescriptionFile description, File dataFolder, Path source, Logger logger) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Path source;
    private final Logger logger;
    private FileConfiguration config;
    boolean enabled;

    protected JavaPlugin() {
        Init init = PENDING.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires to be created by the server");
        PENDING.remove();
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.source = init.source();
        this.logger = init.logger();
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** This plug-in's command from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name.toLowerCase(java.util.Locale.ROOT));
        if (command == null) command = server.getPluginCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the file in the data folder is read. Bukkit's reloadConfig also sets the bundled
        // config.yml as defaults, so keys missing from the file do not fall back here.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            // Besides a jar, the source may be a classes folder, whose files are read directly.
            if (Files.isDirectory(source)) {
                Path file = source.resolve(filename);
                return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
            }
            URLConnection connection = new URL("jar:" + source.toUri() + "!/" + filename).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + source);
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A copy failure is thrown to the caller here. Bukkit logs it at SEVERE and returns.
            throw new UncheckedIOException("Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
