/* Stand-in for the Paper API: a player moved. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A move from one location to another; cancelling keeps the player where they were. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private final Location to;
    private boolean cancel;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
