/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). DataStore: per-player values (strings and string lists) by UUID and key, held in
 * memory and written to one YAML file in the plug-in's data folder when flushed.
 */
package rein.me.core.data;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Player data store. Reads and writes go to concurrent maps, so the async chat thread may use it
 * alongside the main thread; only {@link #flush} and {@link #shutdown} touch the file.
 */
public final class DataStore {

    private final Path file;
    private final Map<UUID, Map<String, Object>> data = new ConcurrentHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();
    // Serialises writers, so an older snapshot never lands on disk after a newer one.
    private final Object writeLock = new Object();

    public DataStore(Plugin plugin, String fileName) {
        this.file = plugin.getDataFolder().toPath().resolve(fileName);
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Object root = new Yaml().load(in);
                if (root instanceof Map<?, ?> players) {
                    players.forEach((id, values) -> {
                        if (values instanceof Map<?, ?> map) {
                            Map<String, Object> entry = values(UUID.fromString(String.valueOf(id)));
                            map.forEach((k, v) -> {
                                if (v != null) entry.put(String.valueOf(k), v instanceof List<?> l ? copy(l) : v);
                            });
                        }
                    });
                }
            } catch (IOException | RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not read " + file, ex);
            }
        }
    }

    /** @return the stored value as text, or {@code def} when absent */
    public String getString(UUID id, String key, String def) {
        Map<String, Object> values = data.get(id);
        Object value = values == null ? null : values.get(key);
        return value == null || value instanceof List<?> ? def : String.valueOf(value);
    }

    /** @return the stored list (unmodifiable), or an empty list when absent */
    @SuppressWarnings("unchecked")
    public List<String> getStringList(UUID id, String key) {
        Map<String, Object> values = data.get(id);
        Object value = values == null ? null : values.get(key);
        return value instanceof List<?> list ? (List<String>) list : List.of();
    }

    /** Sets a value (a string or a list of strings); {@code null} removes it. */
    public void set(UUID id, String key, Object value) {
        if (value == null) {
            remove(id, key);
            return;
        }
        // Lists are copied so the caller may keep changing its own list.
        values(id).put(key, value instanceof List<?> l ? copy(l) : value);
        dirty.set(true);
    }

    public void remove(UUID id, String key) {
        Map<String, Object> values = data.get(id);
        // An emptied player map stays (a writer may hold it); the file skips it.
        if (values != null && values.remove(key) != null) {
            dirty.set(true);
        }
    }

    /** Writes pending changes, on a background task when {@code async}; nothing when none. */
    public void flush(Plugin plugin, boolean async) {
        if (!dirty.get()) {
            return;
        }
        if (async) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> write(plugin));
        } else {
            write(plugin);
        }
    }

    /** Writes pending changes now, on the calling thread; used when the plug-in stops. */
    public void shutdown(Plugin plugin) {
        write(plugin);
    }

    private void write(Plugin plugin) {
        synchronized (writeLock) {
            if (!dirty.getAndSet(false)) {
                return;
            }
            Map<String, Map<String, Object>> snapshot = new LinkedHashMap<>();
            data.forEach((id, values) -> {
                if (!values.isEmpty()) {
                    snapshot.put(id.toString(), new LinkedHashMap<>(values));
                }
            });
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, new Yaml(options).dump(snapshot), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                // Left dirty, so the next flush tries again.
                dirty.set(true);
                plugin.getLogger().log(Level.SEVERE, "Could not write " + file, ex);
            }
        }
    }

    private Map<String, Object> values(UUID id) {
        return data.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
    }

    private static List<String> copy(List<?> list) {
        return list.stream().map(String::valueOf).toList();
    }
}
