/* Stand-in for the Paper API: a world, known here only by its name. */
package org.bukkit;

/** A world. */
public interface World {

    String getName();
}
