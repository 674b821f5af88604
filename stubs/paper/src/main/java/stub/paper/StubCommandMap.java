/* Stand-in for the Paper server's command map: labels, aliases and "prefix:label" to commands. */
package stub.paper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/** The command table. */
final class StubCommandMap implements CommandMap {

    private final Map<String, Command> known = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + name, command);
        // A label already held by another command is kept here and this command's label stays
        // unchanged; Bukkit's command map sets the label to the prefixed form instead.
        boolean registered = known.putIfAbsent(name, command) == null || known.get(name) == command;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            known.putIfAbsent(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
