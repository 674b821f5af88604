/* Stand-in for the Paper server's main scoreboard: teams with a prefix and entries. */
package stub.paper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** The scoreboard manager and its one main scoreboard. */
final class StubScoreboard implements ScoreboardManager, Scoreboard {

    private final Map<String, StubTeam> teams = new ConcurrentHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team registerNewTeam(String name) {
        StubTeam team = new StubTeam(name);
        // A null name fails here with the NullPointerException of ConcurrentHashMap, unlike
        // Bukkit, whose registerNewTeam rejects a null name with IllegalArgumentException.
        if (teams.putIfAbsent(name, team) != null) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return team;
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (StubTeam t : teams.values()) {
            if (t.entries.contains(entry)) return t;
        }
        return null;
    }

    /** A team. */
    private final class StubTeam implements Team {
        private final String name;
        private final Set<String> entries = ConcurrentHashMap.newKeySet();
        private volatile Component prefix = Component.empty();

        StubTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Component prefix() {
            return prefix;
        }

        @Override
        public void prefix(Component prefix) {
            this.prefix = prefix == null ? Component.empty() : prefix;
        }

        @Override
        public void addEntry(String entry) {
            // an entry is on one team at a time
            for (StubTeam t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }
    }
}
