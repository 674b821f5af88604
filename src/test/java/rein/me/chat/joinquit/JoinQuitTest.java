/*
 * Join and leave messages through the stand-in server with ReinChat enabled: the defaults,
 * choosing one in the /joinmessage and /leavemessage menus (locked ones refused), reset, a choice
 * whose permission is gone, and a choice kept across a restart.
 */
package rein.me.chat.joinquit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import stub.paper.StubPlayer;

class JoinQuitTest extends PluginTest {

    static final String JOIN = "<dark_gray>[<green>+<dark_gray>] <gray>Steve";
    static final String LEAVE = "<dark_gray>[<red>-<dark_gray>] <gray>Steve";
    static final String ARRIVED = "<dark_gray>[<green>+<dark_gray>] <yellow>Steve has arrived.";
    static final String LATER = "<dark_gray>[<red>-<dark_gray>] <yellow>Steve will be back later.";
    static final String ROYAL = "<gold>Make way! <white>Steve</white> has entered the server.";

    /** Steve joins later in each test. */
    @Override
    @BeforeEach
    protected void start() throws Exception {
        enable();
        alex = server.join("Alex");
    }

    /** Steve leaves and comes back; returns the leave message Alex saw (the join message is last(alex)). */
    private String rejoin() {
        server.quit("Steve");
        String leave = last(alex);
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
        assertEquals(JOIN, last(alex));
        assertEquals(LEAVE, rejoin());
    }

    @Test
    void joinMenuRefusesLockedAndChoosesUnlocked() {
        StubPlayer steve = server.join("Steve");
        steve.chat("/joinmessage");
        assertEquals(Material.RED_DYE, steve.getOpenInventory().getItem(2).getType());
        server.click(steve, 2);
        assertTrue(last(steve).endsWith("haven't unlocked that message yet."));
        assertTrue(server.click(steve, 1).isCancelled());
        rejoin();
        assertEquals(ARRIVED, last(alex));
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
        assertEquals(JOIN, last(alex));
    }

    @Test
    void choiceWhosePermissionIsGoneFallsBackToDefault() {
        server.perm(server.join("Steve"), "reinchat.joinmessage.royal", true);
        StubPlayer steve = choose("/joinmessage", 2);
        rejoin();
        assertEquals(ROYAL, last(alex));
        server.perm(steve, "reinchat.joinmessage.royal", false);
        rejoin();
        assertEquals(JOIN, last(alex));
    }

    @Test
    void choiceIsKeptAfterRestart() throws Exception {
        choose("/joinmessage", 1);
        server.stop();
        start();
        server.join("Steve");
        assertEquals(ARRIVED, last(alex));
    }
}
