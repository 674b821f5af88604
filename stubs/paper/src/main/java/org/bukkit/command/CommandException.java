/* Stand-in for the Paper API: a command failed with an exception. */
package org.bukkit.command;

/** Thrown when a command's executor throws. */
public class CommandException extends RuntimeException {

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
