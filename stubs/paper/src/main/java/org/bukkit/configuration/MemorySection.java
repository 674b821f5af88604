/* Stand-in for the Paper API: a configuration section held in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values in insertion order; nested maps are sections, lists of maps stay plain maps. Comments
 * are kept per full path in the root (they are not written out).
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private final Map<String, List<String>> comments;
    private final Map<String, List<String>> inlineComments;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
        this.comments = new HashMap<>();
        this.inlineComments = new HashMap<>();
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
        this.comments = null;
        this.inlineComments = null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public Object get(String path) {
        // With no defaults, a missing path gives null here; Bukkit's get(path) first falls back to
        // the root's default value.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.', where Bukkit takes it from the configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map<?, ?> m) {
                createSection(path, m);
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        MemorySection s = map.get(head) instanceof MemorySection existing ? existing : null;
        if (s == null) {
            if (value == null) return;
            s = createSection(head);
        }
        s.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Makes an empty section under a key of this section (replacing what was there). */
    private MemorySection createSection(String key) {
        MemorySection s = new MemorySection(this, key);
        map.put(key, s);
        return s;
    }

    /** Makes a section from a map, nested maps becoming sections too. */
    private void createSection(String key, Map<?, ?> values) {
        MemorySection s = createSection(key);
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
    }

    /** This section as nested plain maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    private String full(String path) {
        return this.path.isEmpty() ? path : this.path + "." + path;
    }

    @Override
    public List<String> getComments(String path) {
        return List.copyOf(root.comments.getOrDefault(full(path), List.of()));
    }

    @Override
    public List<String> getInlineComments(String path) {
        return List.copyOf(root.inlineComments.getOrDefault(full(path), List.of()));
    }

    @Override
    public void setComments(String path, List<String> comments) {
        // Comments are kept for any path, even one with no value, and outlive removal of the key;
        // Bukkit ignores setComments on a missing path and drops comments with their key.
        root.comments.put(full(path), comments == null ? List.of() : new ArrayList<>(comments));
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        root.inlineComments.put(full(path), comments == null ? List.of() : new ArrayList<>(comments));
    }
}
