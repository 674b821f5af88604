/*
 * Issue 9 through the stand-in server with ReinChat enabled: default join and leave messages,
 * choosing one in the /joinmessage and /leavemessage menus (locked ones refused), reset, a choice
 * whose permission is gone, and a choice kept across a restart.
 */
package rein.me.chat.joinquit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.paper.StubPlayer;
import stub.paper.StubServer;

class JoinQuitTest {

    static final String JOIN = "<dark_gray>[<green>+<dark_gray>] <gray>Steve";
    static final String LEAVE = "<dark_gray>[<red>-<dark_gray>] <gray>Steve";
    static final String ARRIVED = "<dark_gray>[<green>+<dark_gray>] <yellow>Steve has arrived.";
    static final String LATER = "<dark_gray>[<red>-<dark_gray>] <yellow>Steve will be back later.";
    static final String ROYAL = "<gold>Make way! <white>Steve</white> has entered the server.";

    @TempDir
    Path dir;
    StubServer server;
    StubPlayer alex;

    @BeforeEach
    void start() {
        server = StubServer.start(dir);
        server.load(Path.of("target/classes"));
        alex = server.join("Alex");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String last() {
        return alex.received().get(alex.received().size() - 1);
    }

    /** Steve leaves and comes back; returns the leave message Alex saw (the join message is last()). */
    private String rejoin() {
        server.quit("Steve");
        String leave = last();
        server.join("Steve");
        return leave;
    }

    private StubPlayer choose(String command, int slot) {
        StubPlayer steve = server.join("Steve");
        steve.chat(command);
        server.click(steve, slot);
        steve.closeInventory();
        return steve;
    }

    @Test
    void newPlayerGetsTheDefaults() {
        server.join("Steve");
        assertEquals(JOIN, last());
        assertEquals(LEAVE, rejoin());
    }

    @Test
    void joinMenuRefusesLockedAndChoosesUnlocked() {
        StubPlayer steve = server.join("Steve");
        steve.chat("/joinmessage");
        assertEquals(Material.RED_DYE, steve.getOpenInventory().getItem(2).getType());
        server.click(steve, 2);
        assertTrue(steve.received().get(steve.received().size() - 1).endsWith("haven't unlocked that message yet."));
        assertTrue(server.click(steve, 1).isCancelled());
        rejoin();
        assertEquals(ARRIVED, last());
    }

    @Test
    void leaveMenuChoiceShowsAtQuit() {
        choose("/leavemessage", 1);
        assertEquals(LATER, rejoin());
    }

    @Test
    void resetReturnsToDefault() {
        choose("/joinmessage", 1);
        choose("/joinmessage", 49);
        rejoin();
        assertEquals(JOIN, last());
    }

    @Test
    void choiceWhosePermissionIsGoneFallsBackToDefault() {
        server.perm(server.join("Steve"), "reinchat.joinmessage.royal", true);
        StubPlayer steve = choose("/joinmessage", 2);
        rejoin();
        assertEquals(ROYAL, last());
        server.perm(steve, "reinchat.joinmessage.royal", false);
        rejoin();
        assertEquals(JOIN, last());
    }

    @Test
    void choiceIsKeptAfterRestart() {
        choose("/joinmessage", 1);
        server.stop();
        server = StubServer.start(dir);
        server.load(Path.of("target/classes"));
        alex = server.join("Alex");
        server.join("Steve");
        assertEquals(ARRIVED, last());
    }
}
