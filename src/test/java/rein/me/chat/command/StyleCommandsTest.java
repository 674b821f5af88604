/*
 * Tags, chat colours and nicknames through the stand-in server with ReinChat enabled: the /tag
 * menu and command, the /chatcolor menu and command (presets, hex, free colours, bundles), /nick,
 * what public chat shows, and the choices kept over a restart.
 */
package rein.me.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;

/**
 * Steve gets the filter bypass before each test; the checks read menu items and the line Alex
 * receives.
 */
class StyleCommandsTest extends PluginTest {

    @BeforeEach
    void bypassFilter() {
        // Several chat lines in a row would trip the filter's anti-spam.
        server.perm(steve, "reinchat.filter.bypass", true);
    }

    /**
     * Serialises the display name of an item in Steve's open menu back to MiniMessage, so checks
     * compare tag text.
     */
    private String slot(int slot) {
        return MiniMessage.miniMessage().serialize(steve.getOpenInventory().getTopInventory().getItem(slot).displayName());
    }

    /** Steve says hi; the line Alex gets. */
    private String chatLine() {
        steve.chat("hi");
        return last(alex);
    }

    @Test
    void tagMenuSelectsUnlockedRefusesLockedAndPages() {
        // Fifty extra tags, t10 to t59, are added in memory and loaded, so the menu needs more
        // than one page.
        for (int i = 10; i < 60; i++) plugin.tagsConfig().set("t" + i + ".display", "[T" + i + "]");
        plugin.chat().load();
        steve.chat("/tag");
        // On the first page, Builder is in slot 0 and MVP in slot 2.
        assertTrue(slot(0).contains("[Builder]") && slot(2).contains("[MVP]"), slot(0));
        server.click(steve, 0);
        assertTrue(last(steve).contains("Your tag is now <aqua>[Builder]"), last(steve));
        server.click(steve, 2);
        assertTrue(last(steve).contains("haven't unlocked"), last(steve));
        // The refused click on a locked tag leaves the earlier choice in place.
        assertEquals("builder", plugin.chat().selectedTag(steve));
        // Slot 50 turns the page, and the next page begins with T51.
        server.click(steve, 50);
        assertTrue(slot(0).contains("[T51]"), slot(0));
    }

    @Test
    void tagCommandSelectsRefusesResetsAndTagShowsInChat() {
        steve.chat("/tag nope");
        assertTrue(last(steve).contains("There is no tag 'nope'"), last(steve));
        steve.chat("/tag vip");
        assertTrue(last(steve).contains("haven't unlocked"), last(steve));
        assertEquals(List.of("friendly"), server.tabComplete(steve, "tag f"));
        steve.chat("/tag friendly");
        // The tag appears before the name, with its description as hover text.
        assertTrue(chatLine().contains("<hover:show_text:'<gray>Here to make friends.'>[Friendly] </hover>"), last(alex));
        steve.chat("/tag reset");
        assertTrue(last(steve).contains("Your tag was removed."));
        assertNull(plugin.chat().selectedTag(steve));
        // A stored tag whose permission is gone is not shown.
        server.perm(steve, "reinchat.tag.vip", true);
        // The tag is chosen while the permission is held, then the permission is taken away before
        // Steve chats.
        steve.chat("/tag vip");
        server.perm(steve, "reinchat.tag.vip", false);
        assertFalse(chatLine().contains("[VIP]"), last(alex));
    }

    @Test
    void chatColorMenuAndCommandCheckEachRight() {
        steve.chat("/chatcolor");
        // The colour menu shows gold in slot 3 in its own colour; without the right, clicking it
        // is refused.
        assertTrue(slot(3).contains("<gold>gold"), slot(3));
        server.click(steve, 3);
        assertTrue(last(steve).contains("haven't unlocked the colour gold"), last(steve));
        // Hex needs reinchat.color.hex. Once that is granted, #FF8800 is shown in lower case in
        // front of the hover in the chat line.
        steve.chat("/chatcolor #ff8800");
        assertTrue(last(steve).contains("may not use hex"), last(steve));
        server.perm(steve, "reinchat.color.hex", true);
        steve.chat("/chatcolor #FF8800");
        assertTrue(chatLine().contains("<#ff8800><hover"), last(alex));

        // A colour listed in free-colors, applied by chat().load(), needs no permission.
        plugin.getConfig().set("free-colors", List.of("green"));
        plugin.chat().load();
        steve.chat("/chatcolor green");
        assertTrue(chatLine().contains("<green><hover"), last(alex));

        // A bundle grants gold; once it is gone the stored colour is not shown.
        server.perm(steve, "reinchat.bundle.vip", true);
        steve.chat("/chatcolor");
        server.click(steve, 3);
        assertTrue(last(steve).contains("Your chat colour is now <gold>gold"), last(steve));
        assertTrue(chatLine().contains("<gold><hover"), last(alex));
        // Revoking the bundle hides gold again, without clearing the stored choice; reset clears
        // it.
        server.perm(steve, "reinchat.bundle.vip", false);
        assertFalse(chatLine().contains("<gold>"), last(alex));

        steve.chat("/chatcolor reset");
        assertTrue(last(steve).contains("Your chat colour was reset."));
        assertNull(plugin.chat().selectedColor(steve));
    }

    @Test
    void nickIsLimitedShownAndReset() {
        server.perm(steve, "reinchat.nick", true);
        // 18 characters is over the 16-character limit.
        steve.chat("/nick Stevieeeeeeeeeeee");
        assertTrue(last(steve).contains("at most 16 characters"), last(steve));
        steve.chat("/nick Stevie");
        // The nickname replaces the name inside the name hover, and reset brings back Steve.
        assertTrue(chatLine().contains(">Stevie</hover>"), last(alex));
        steve.chat("/nick reset");
        assertTrue(chatLine().contains(">Steve</hover>"), last(alex));
    }

    @Test
    void choicesAreKeptAfterRestart() throws Exception {
        server.perm(steve, "reinchat.nick", true);
        server.perm(steve, "reinchat.color.hex", true);
        steve.chat("/tag friendly");
        steve.chat("/chatcolor #ff8800");
        steve.chat("/nick Stevie");
        // The restart builds a new server in the same folder. The hex permission has to be granted
        // again, while the tag, colour and nick come back from storage.
        server.stop();
        start();
        server.perm(steve, "reinchat.color.hex", true);
        String line = chatLine();
        assertTrue(line.contains("[Friendly]") && line.contains(">Stevie</hover>") && line.contains("<#ff8800>"), line);
    }
}
