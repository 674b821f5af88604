/* Stand-in for the Paper API: a scoreboard team. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** A team with a prefix and entries (player names). */
public interface Team {

    String getName();

    Component prefix();

    void prefix(Component prefix);

    void addEntry(String entry);
}
