/* Stand-in for the Paper API: whoever runs commands and receives messages. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** A player or the console. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
