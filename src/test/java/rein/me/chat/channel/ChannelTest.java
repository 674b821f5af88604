/*
 * Channels: /staff in and out, who gets a channel line (readers, sound, console,
 * socialspy), one-off lines, /global back and public, losing the permission, and channel files
 * (disabled, a command taken twice, an edit picked up by /reinchat reload).
 */
package rein.me.chat.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import stub.paper.StubPlayer;

/**
 * Every test starts with Bob as a plain player, Alex as an operator with socialspy turned on, and
 * Steve holding the staff channel and filter bypass permissions.
 */
class ChannelTest extends PluginTest {

    /**
     * The staff channel prefix as sent for Steve; a channel line is this prefix followed directly
     * by the message text.
     */
    static final String LINE = "<gray>[<red>Staff</red>] Steve <dark_gray>» <white>";

    StubPlayer bob;

    @BeforeEach
    void joinBob() {
        bob = server.join("Bob");
        alex.setOp(true);
        server.perm(steve, "reinchat.channel.staff", true);
        server.perm(steve, "reinchat.filter.bypass", true);
        // Because of this, Alex gets two lines for each staff line: the line itself and a
        // SocialSpy copy. The first test checks them as his last two lines.
        alex.chat("/socialspy");
    }

    @Test
    void staffChannelReachesReadersOnlyAndGlobalLeadsBack() {
        steve.chat("/staff");
        assertTrue(last(steve).endsWith("You are now talking in <red>Staff</red>. Run the command again to leave."));
        // Bob is cleared so the check below proves he got nothing from the staff line.
        bob.clearReceived();
        steve.chat("secret");
        assertEquals(LINE + "secret", last(steve));
        assertEquals(List.of(LINE + "secret", "<dark_gray>[SocialSpy] <gray>Steve <dark_gray>in <red>Staff</red>: <gray>secret"), alex.received().subList(alex.received().size() - 2, alex.received().size()));
        assertTrue(server.console().contains(LINE + "secret"));
        assertTrue(bob.received().isEmpty());
        // The pling is heard only after a tick, so the sounds are read after it. Only Alex, a
        // reader other than the sender, hears it; Steve and Bob hear nothing.
        server.tick(1);
        assertEquals(List.of("block.note_block.pling 1.0 1.0"), alex.sounds());
        assertTrue(steve.sounds().isEmpty() && bob.sounds().isEmpty());

        // With an argument, /global sends one public line while Steve stays in Staff. A slash
        // command given as that argument is refused.
        steve.chat("/global hello all");
        assertTrue(last(bob).endsWith("hello all"), last(bob));
        steve.chat("/global /help");
        assertTrue(last(steve).endsWith("Commands can't be sent as a public message."));
        steve.chat("/global");
        assertTrue(last(steve).endsWith("You are back in <green>Global</green>."));
        // /staff with text sends that one line to the channel; the next plain line goes public
        // again.
        steve.chat("/staff just once");
        assertTrue(alex.received().contains(LINE + "just once"));
        steve.chat("public again");
        assertTrue(last(bob).endsWith("public again"));

        steve.chat("/staff");
        // Taking the permission while Steve is in the channel sends him back to public chat on his
        // next line, and that line is delivered publicly.
        server.perm(steve, "reinchat.channel.staff", false);
        steve.chat("lost it");
        assertTrue(steve.received().stream().anyMatch(l -> l.endsWith("You no longer have access to that channel and are back in public chat.")));
        assertTrue(last(bob).endsWith("lost it"));
    }

    @Test
    void disabledAndDoubledChannelsAndReloadRegistersEditedCommands() throws Exception {
        // edit reloads after each change. After these two edits the developer channel is off, and
        // builder claims /staff as well.
        edit("channels/developer.yml", "enabled: true", "enabled: false");
        edit("channels/builder.yml", "command: builder", "command: staff");
        server.perm(steve, "reinchat.channel.builder", true);
        steve.chat("/developer");
        assertEquals("Unknown command. Type \"/help\" for help.", last(steve));
        // /staff now opens Builder, and the staff channel's command is skipped with a warning. /sc
        // is unknown while the clash lasts, and it sends a staff line again once the clash is
        // gone.
        steve.chat("/staff");
        assertTrue(last(steve).contains("talking in <aqua>Builder"), last(steve));
        assertTrue(server.logs().contains("[WARNING] [ReinChat] Channel 'staff': command /staff is already used by another channel, skipped."));
        steve.chat("/sc x");
        assertTrue(last(steve).startsWith("Unknown command"));

        // Moving builder to /build and reloading registers the edited commands. Steve is still in
        // Builder, so /build takes him out.
        edit("channels/builder.yml", "command: staff", "command: build");
        steve.chat("/build");
        assertTrue(last(steve).contains("You left <aqua>Builder"), last(steve));
        steve.chat("/sc x");
        assertEquals(LINE + "x", last(steve));
    }
}
