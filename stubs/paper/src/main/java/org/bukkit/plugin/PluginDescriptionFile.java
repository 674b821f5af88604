/* Stand-in for the Paper API: the contents of a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** name, version, main, author(s), depend, softdepend, commands and permissions. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException(null, "plugin.yml is empty");
        if (map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException(null, "plugin.yml needs name, main and version");
        }
        // The name is taken as written. Bukkit also rejects a name with characters outside
        // letters, digits, spaces, underscores, dots and dashes.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        authors.addAll(strings(map.get("authors")));
        this.depend = strings(map.get("depend"));
        this.softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> c = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((a, b) -> c.put(String.valueOf(a), b));
                commands.put(String.valueOf(k), c);
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
                // A "default:" value that getByName does not know becomes null here, and
                // Permission then turns it into OP. Bukkit rejects an unknown default instead.
                permissions.add(new Permission(String.valueOf(k),
                        def == null ? PermissionDefault.OP : PermissionDefault.getByName(String.valueOf(def))));
            });
        }
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) out.add(String.valueOf(o));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
