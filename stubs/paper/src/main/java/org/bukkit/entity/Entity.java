/* Stand-in for the Paper API: something in a world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** An entity. */
public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
