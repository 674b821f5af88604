/* Stand-in for the Paper API: a configuration file that cannot be read. */
package org.bukkit.configuration;

/** The text is not a valid configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
