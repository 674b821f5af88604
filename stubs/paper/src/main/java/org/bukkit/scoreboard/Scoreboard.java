/* Stand-in for the Paper API: a scoreboard with teams. */
package org.bukkit.scoreboard;

/** A scoreboard; here only its teams. */
public interface Scoreboard {

    Team registerNewTeam(String name);

    /** The team holding the entry (a player name), or null. */
    Team getEntryTeam(String entry);
}
