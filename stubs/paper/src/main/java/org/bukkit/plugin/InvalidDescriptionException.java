/* Stand-in for the Paper API: a plugin.yml that cannot be used. */
package org.bukkit.plugin;

/** The plugin.yml is missing or invalid. */
public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
