/*
 * AFK, help and placeholders through the stand-in server with ReinChat and the PlaceholderAPI
 * stand-in enabled: /afk, auto-away after the idle time, back on activity, /help and /?, and the
 * %reinchat_...% placeholders in /papi parse and in a group format.
 */
package rein.me.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;

/**
 * Runs with PlaceholderAPI enabled as well, so /papi and the %reinchat_...% placeholders are
 * available.
 */
class AfkHelpTest extends PluginTest {

    @Override
    protected boolean withPlaceholderApi() {
        return true;
    }

    @BeforeEach
    void clearAlex() {
        // Alex is cleared so that last(alex) reflects only what each test causes.
        alex.clearReceived();
    }

    @Test
    void afkMarksAwayThenBack() {
        steve.chat("/afk");
        assertTrue(last(alex).endsWith("<white>Steve</white> is now away."), last(alex));
        steve.chat("/afk");
        assertTrue(last(alex).endsWith("<white>Steve</white> is back."), last(alex));
    }

    @Test
    void idlePlayerIsMarkedAwayAfterConfiguredTime() {
        // With Alex gone, Steve is the only player who can go idle and be announced.
        server.quit("Alex");
        steve.clearReceived();
        // At 20 ticks per second this is 299 seconds with no line. The next 20 ticks reach 300
        // seconds, and Steve is marked away.
        server.tick(20 * 299);
        assertEquals(List.of(), steve.received());
        server.tick(20);
        assertTrue(last(steve).endsWith("Steve</white> is now away."), last(steve));
    }

    @Test
    void moveCommandAndAsyncChatBringAnAwayPlayerBack() throws Exception {
        steve.chat("/afk");
        // Moving counts as activity and announces that Steve is back.
        server.move(steve);
        assertTrue(last(alex).endsWith("is back."), last(alex));

        steve.chat("/afk");
        // Running a command counts as activity too, even /help.
        steve.chat("/help");
        assertTrue(last(alex).endsWith("is back."), last(alex));

        steve.chat("/afk");
        // The chat is sent from another thread, and join waits for that thread to finish before
        // the check.
        Thread chat = new Thread(() -> steve.chat("hello"));
        chat.start();
        chat.join();
        // Chat arrives off the main thread; the announcement waits for the next tick.
        assertFalse(last(alex).endsWith("is back."), last(alex));
        server.tick(1);
        assertTrue(last(alex).endsWith("is back."), last(alex));
    }

    @Test
    void helpAndQuestionMarkShowHelpYmlWithPlaceholders() {
        // Help lines set in memory are used by the next /help without a reload. /help and /? print
        // the same lines, with the nick placeholder filled.
        plugin.helpConfig().set("lines", List.of("<gold>Help for %reinchat_nick%", "<gray>second"));
        steve.clearReceived();
        steve.chat("/help");
        steve.chat("/?");
        assertEquals(List.of("<gold>Help for Steve", "<gray>second", "<gold>Help for Steve", "<gray>second"),
                steve.received());
    }

    @Test
    void papiParseShowsTagAndNickAndDropsALostTag() {
        server.perm(steve, "reinchat.nick", true);
        steve.chat("/tag friendly");
        steve.chat("/nick Stevo");
        // The unknown %reinchat_x% stays as written. The tag's opening colour tag comes back with
        // a backslash in front of it.
        server.dispatchCommand(server.getConsoleSender(), "papi parse Steve %reinchat_tag% %reinchat_nick% %reinchat_x%");
        assertEquals("\\<green>[Friendly] Stevo %reinchat_x%", server.console().get(server.console().size() - 1));

        server.perm(steve, "reinchat.tag.vip", true);
        steve.chat("/tag vip");
        // Taking the permission after the tag was chosen makes %reinchat_tag% empty, so the
        // brackets enclose nothing.
        server.perm(steve, "reinchat.tag.vip", false);
        server.dispatchCommand(server.getConsoleSender(), "papi parse Steve [%reinchat_tag%]");
        assertEquals("[]", server.console().get(server.console().size() - 1));
    }

    @Test
    void placeholderInGroupFormatShowsInPublicChat() {
        // The format is set in memory and applied by chat().load(); %reinchat_channel% gives
        // "global" in public chat.
        plugin.globalConfig().set("default-group.format", "[%reinchat_channel%] %reinchat_tag%<name>: <message>");
        plugin.chat().load();
        steve.chat("/tag friendly");
        steve.chat("hi");
        assertTrue(last(alex).startsWith("[global] <green>[Friendly]"), last(alex));
    }
}
