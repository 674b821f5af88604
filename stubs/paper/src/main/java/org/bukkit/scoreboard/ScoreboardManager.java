/* Stand-in for the Paper API: the server's scoreboards. */
package org.bukkit.scoreboard;

/** Gives the main scoreboard. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();
}
