/*
 * Private messages through the stand-in server with ReinChat enabled and three players: /msg,
 * /r and /reply, /ignore (kept in the data store file and over a restart) and /socialspy.
 */
package rein.me.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import rein.me.core.data.DataStore;
import stub.paper.StubPlayer;

/**
 * Adds Mod as a third player, who stays outside the Steve–Alex conversation in most checks.
 */
class PrivateMessageTest extends PluginTest {

    StubPlayer mod;

    @BeforeEach
    void joinMod() {
        mod = server.join("Mod");
    }

    @Test
    void msgIsDeliveredToBothSidesOrRefused() {
        // The sender sees a "To" line and the receiver a "From" line with the same text.
        steve.chat("/msg Alex hello there");
        assertEquals("<gray>[To <white>Alex</white>] hello there", last(steve));
        assertEquals("<gray>[From <white>Steve</white>] hello there", last(alex));
        steve.chat("/msg Steve me");
        assertTrue(last(steve).endsWith("You can't message yourself."), last(steve));
        steve.chat("/msg Nobody hi");
        assertTrue(last(steve).endsWith("That player is not online."), last(steve));
        // A target without text prints the usage. Tab completion offers the online names starting
        // with A, which here is only Alex.
        steve.chat("/msg Alex");
        assertTrue(last(steve).contains("Usage: /msg"), last(steve));
        assertEquals(List.of("Alex"), server.tabComplete(steve, "msg A"));
    }

    @Test
    void replyGoesToTheLastPartner() {
        // Mod has neither sent nor received a message, so /r has nobody to answer.
        mod.chat("/r hi");
        assertTrue(last(mod).endsWith("You have nobody to reply to."), last(mod));
        steve.chat("/msg Alex one");
        // One message sets the partner on both sides, so Alex's /r goes to Steve and Steve's
        // /reply goes to Alex.
        alex.chat("/r two");
        assertEquals("<gray>[From <white>Alex</white>] two", last(steve));
        steve.chat("/reply three");
        assertEquals("<gray>[From <white>Steve</white>] three", last(alex));
        // The partner is the latest one: after Mod messages Steve, Steve's /r goes to Mod, not to
        // Alex.
        mod.chat("/msg Steve four");
        steve.chat("/r five");
        assertEquals("<gray>[From <white>Steve</white>] five", last(mod));
    }

    @Test
    void ignoreBlocksUntilLiftedAndIsStored() throws Exception {
        alex.chat("/ignore Steve");
        assertTrue(last(alex).contains("You are now ignoring <white>Steve"), last(alex));
        steve.chat("/msg Alex hi");
        assertTrue(last(steve).endsWith("Alex is ignoring you."), last(steve));

        // The change is flushed at once: a data store read from the file sees it.
        server.tick(1);
        // The write may finish off the main thread, so the file is read again up to 50 times, 20
        // ms apart, until the list is no longer empty.
        List<String> stored = List.of();
        for (int i = 0; i < 50 && stored.isEmpty(); i++, Thread.sleep(20)) {
            stored = new DataStore(plugin, "playerdata.yml").getStringList(alex.getUniqueId(), "ignored");
        }
        // The ignored player is stored as a UUID string in the ignoring player's "ignored" list.
        assertEquals(List.of(steve.getUniqueId().toString()), stored);

        // start() builds a new server in the same folder and joins Steve and Alex again, so the
        // ignore can only come back from the file.
        server.stop();
        start();
        steve.chat("/msg Alex still?");
        assertTrue(last(steve).endsWith("Alex is ignoring you."), last(steve));
        // /ignore on a player who is already ignored lifts the ignore.
        alex.chat("/ignore Steve");
        steve.chat("/msg Alex now");
        assertEquals("<gray>[From <white>Steve</white>] now", last(alex));
    }

    @Test
    void socialSpyShowsOthersMessagesAndChannelLines() {
        steve.chat("/socialspy");
        // Without operator rights, /socialspy is refused.
        assertTrue(last(steve).endsWith("You don't have permission to do that."), last(steve));
        mod.setOp(true);
        mod.chat("/socialspy");
        assertTrue(last(mod).contains("SocialSpy <green>enabled"), last(mod));
        steve.chat("/msg Alex secret");
        assertEquals("<dark_gray>[SocialSpy] <gray>Steve -> Alex: secret", last(mod));
        server.perm(steve, "reinchat.channel.staff", true);
        // Mod loses the staff channel, so the staff line can reach him only as a SocialSpy copy.
        server.perm(mod, "reinchat.channel.staff", false);
        steve.chat("/staff hello staff");
        assertTrue(last(mod).contains("[SocialSpy] <gray>Steve <dark_gray>in <red>Staff</red>: <gray>hello staff"), last(mod));
        mod.chat("/socialspy");
        assertTrue(last(mod).contains("SocialSpy <red>disabled"), last(mod));
        // With SocialSpy off, no copy arrives, and Mod's last line is still the disabled notice.
        steve.chat("/msg Alex again");
        assertTrue(last(mod).contains("disabled"), last(mod));
    }
}
