/* Stand-in for the Paper API: builds the commands a plugin.yml declares. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Reads description, usage, aliases and permission of each command. */
public final class PluginCommandYamlParser {

    private PluginCommandYamlParser() {
    }

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        // Unlike Bukkit, command names and aliases containing ':' are not rejected here.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> c = entry.getValue() == null ? Map.of() : entry.getValue();
            List<String> aliases = new ArrayList<>();
            Object a = c.get("aliases");
            if (a instanceof List<?> list) {
                for (Object o : list) aliases.add(String.valueOf(o));
            } else if (a != null) {
                aliases.add(String.valueOf(a));
            }
            Object usage = c.get("usage");
            PluginCommand cmd = new PluginCommand(entry.getKey(), String.valueOf(c.getOrDefault("description", "")),
                    usage == null ? "" : String.valueOf(usage), aliases, plugin);
            // The permission-message key is not read, as Bukkit does.
            if (c.get("permission") != null) cmd.setPermission(String.valueOf(c.get("permission")));
            commands.add(cmd);
        }
        return commands;
    }
}
