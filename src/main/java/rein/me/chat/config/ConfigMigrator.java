/*
 * Brings each bundled YAML config in the plugin's data folder up to the config-version number
 * found in the jar's copy of that file. migrate loads the user's file and the bundled file and
 * compares their versions. If the user's file is older, it backs the file up and runs the
 * registered steps in version order. It then copies in bundled leaf keys the user lacks, with
 * their comments, and saves with the new version. register and skipMerge only take effect for
 * migrate calls made after them, because migrate reads both maps when it runs.
 */
package rein.me.chat.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps server admins' edited configs up to date across plugin versions without ever dropping their
 * values, and can also rename and restructure keys via per-file migration steps.
 *
 * <p>Every config carries a {@code config-version} number. On load, for each config below the latest:
 * <ol>
 *   <li>the user's file is backed up to {@code backups/<timestamp>/};</li>
 *   <li>the registered migration steps run in order (v1→v2, v2→v3, …), reshaping user values;</li>
 *   <li>any bundled key still missing from the user's file is added with its default and its
 *       comments (existing keys are never touched — the version number guards against double-runs).</li>
 * </ol>
 */
public final class ConfigMigrator {
    public static final String VERSION_KEY = "config-version";
    private static final List<String> FILES = List.of(
            "config.yml", "messages.yml", "filters.yml", "help.yml", "permission-bundles.yml", "channels/global.yml");

    private final JavaPlugin plugin;
    /**
     * Per file, a TreeMap keyed by the version a step upgrades from; registering again for the
     * same file and version replaces the earlier step.
     */
    private final Map<String, TreeMap<Integer, Consumer<YamlConfiguration>>> steps = new HashMap<>();
    /**
     * Per file, dotted path prefixes excluded from the key merge; repeated paths collapse in the
     * set.
     */
    private final Map<String, Set<String>> skipMerge = new HashMap<>();

    public ConfigMigrator(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers a migration step that upgrades {@code file} from {@code fromVersion} to fromVersion+1. */
    public void register(String file, int fromVersion, Consumer<YamlConfiguration> step) {
        steps.computeIfAbsent(file, k -> new TreeMap<>()).put(fromVersion, step);
    }

    /**
     * Declares user-owned map sections whose entries are never merged in from the jar — anything under
     * the given dotted path (inclusive) is left exactly as the user wrote it.
     */
    public void skipMerge(String file, String... sectionPaths) {
        skipMerge.computeIfAbsent(file, k -> new HashSet<>()).addAll(Arrays.asList(sectionPaths));
    }

    /** Migrates every known bundled config. */
    public void migrateAll() {
        for (String file : FILES) migrate(file);
    }

    public void migrate(String file) {
        File target = new File(plugin.getDataFolder(), file);
        // With no bundled resource or no user copy there is nothing to compare, so the method
        // returns without touching anything.
        InputStream bundled = target.exists() ? plugin.getResource(file) : null;
        if (bundled == null) return;
        YamlConfiguration user = new YamlConfiguration();
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = bundled) {
            user.load(target);
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("Cannot read " + file + " for migration: " + e.getMessage());
            return;
        }

        // A missing config-version counts as 1 on either side, so an unversioned user file
        // matching an unversioned bundle is left alone.
        int latest = defaults.getInt(VERSION_KEY, 1);
        int current = user.getInt(VERSION_KEY, 1);
        if (current == latest) return;
        // A user file newer than the bundle is never downgraded or merged into.
        if (current > latest) {
            plugin.getLogger().warning(file + " is version " + current + " but this plugin expects "
                    + latest + ". Leaving it untouched.");
            return;
        }

        // The backup is taken before any step runs; if it fails, only a warning is logged and
        // migration carries on.
        backup(file, target);
        TreeMap<Integer, Consumer<YamlConfiguration>> fileSteps = steps.getOrDefault(file, new TreeMap<>());
        // Walks every version from current up to latest minus one, e.g. current 1 and latest 3
        // runs the steps registered at 1 and then 2; versions with no step are passed over, and
        // steps edit user in place.
        for (int v = current; v < latest; v++) {
            Consumer<YamlConfiguration> step = fileSteps.get(v);
            if (step != null) step.accept(user);
        }

        // Merge in any missing bundled keys (including descriptions), without overwriting user values.
        Set<String> skip = skipMerge.getOrDefault(file, Set.of());
        // getKeys(true) lists every nested path; sections are passed over so only leaf values are
        // copied, and user.contains keeps any value the user or a step already set.
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || isSkipped(key, skip) || user.contains(key)) continue;
            user.set(key, defaults.get(key));
            user.setComments(key, defaults.getComments(key));
            user.setInlineComments(key, defaults.getInlineComments(key));
        }
        // Written even when no step ran, so the next load returns at the equality check instead of
        // merging again.
        user.set(VERSION_KEY, latest);
        try {
            user.save(target);
            plugin.getLogger().info("Migrated " + file + " from v" + current + " to v" + latest
                    + " (backup in plugins/ReinChat/backups).");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save migrated " + file, e);
        }
    }

    private boolean isSkipped(String key, Set<String> skip) {
        for (String prefix : skip) {
            // Matches on dotted boundaries: prefix "channels" covers "channels" and "channels.a"
            // but not "channelsX".
            if (key.equals(prefix) || key.startsWith(prefix + ".")) return true;
        }
        return false;
    }

    private void backup(String file, File target) {
        try {
            // Second-resolution stamp, so files migrated in the same second share one backup
            // folder; Files.copy without a replace option throws if that exact destination already
            // exists, which lands in the warning below.
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            Path dest = plugin.getDataFolder().toPath().resolve("backups").resolve(stamp).resolve(file);
            // file may contain a subdirectory such as channels/global.yml, so the parent
            // directories are created first.
            Files.createDirectories(dest.getParent());
            Files.copy(target.toPath(), dest);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not back up " + file, e);
        }
    }
}
