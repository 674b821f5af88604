/* Stand-in for the Paper API: the server's table of commands. */
package org.bukkit.command;

import java.util.Map;

/** Commands by label, aliases and "prefix:label". */
public interface CommandMap {

    /**
     * Registers the command under "fallbackPrefix:name", its aliases where free, and its name;
     * false when the plain name was already taken.
     */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);

    /** The live map of every label to its command. */
    Map<String, Command> getKnownCommands();
}
