/* Stand-in for the Paper API: a player who may or may not be online. */
package org.bukkit;

import java.util.UUID;

/** A player known by name and id, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    void setOp(boolean value);
}
