/* Stand-in for the Paper API: the server console. */
package org.bukkit.command;

/** The console; it holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
