/* Stand-in for the Paper API: a player who may or may not be online. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known by name and id, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean isOp();

    void setOp(boolean value);
}
