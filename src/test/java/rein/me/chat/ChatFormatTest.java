/*
 * Public chat: the line built from the player's group (permission, team, team prefix,
 * default), tag, nickname, hovers, chat colour and a PlaceholderAPI placeholder; the formatting
 * rights; the global talk permission.
 */
package rein.me.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChatFormatTest extends PluginTest {

    @Override
    protected boolean withPlaceholderApi() {
        return true;
    }

    @BeforeEach
    void bypassFilter() {
        server.perm(steve, "reinchat.filter.bypass", true);
    }

    /** The line Alex gets when Steve says text, without the time hover. */
    private String said(String text) {
        steve.chat(text);
        return last(alex).replaceAll("<hover:show_text:'<gray>Sent at[^']*'>", "");
    }

    @Test
    void publicLineJoinsGroupTagNickHoversColourAndPlaceholder() {
        plugin.globalConfig().set("groups.vip.format", "<prefix> %reinchat_channel% <tag><name> » <message>");
        plugin.chat().load();
        server.perm(steve, "group.vip", true);
        server.perm(steve, "reinchat.color.gold", true);
        server.perm(steve, "reinchat.nick", true);
        plugin.chat().setTag(steve, "friendly");
        plugin.chat().setColor(steve, "gold");
        steve.chat("/nick Stevo");
        assertEquals("<green>[VIP]</green> global <green><hover:show_text:'<gray>Here to make friends.'>[Friendly] </hover>"
                + "</green><click:suggest_command:'/msg Steve '><hover:show_text:'<white>Steve</white><br><gray>Rank: "
                + "<green>[VIP]</green></gray><br><gray>World: <white>world</white></gray><br><gray>Ping: <white>0ms"
                + "</white></gray><br><br><gray>Click to message'>Stevo</hover></click> » <gold>hi", said("hi"));
        assertTrue(last(alex).matches(".*Sent at <white>\\d\\d:\\d\\d:\\d\\d'>hi"));
        // A time format with date fields shows the date too.
        plugin.getConfig().set("time-format", "dd.MM HH:mm");
        said("hi");
        assertTrue(last(alex).matches(".*Sent at <white>\\d\\d\\.\\d\\d \\d\\d:\\d\\d'>hi"), last(alex));

        // Only players allowed to talk publicly reach the others.
        plugin.globalConfig().set("talk-permission", "chat.talk");
        plugin.channels().load();
        int before = alex.received().size();
        steve.chat("anyone?");
        assertEquals(before, alex.received().size());
        assertTrue(last(steve).endsWith("You don't have permission to do that."));
        server.perm(steve, "chat.talk", true);
        assertTrue(said("now").endsWith("now"));
    }

    @Test
    void groupIsFirstMatchByTeamOrPermissionThenTeamPrefixThenDefault() {
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        board.registerNewTeam("red").addEntry("Steve");
        board.registerNewTeam("blue").addEntry("Alex");
        board.getEntryTeam("Alex").prefix(Component.text("[B]", NamedTextColor.BLUE));
        FileConfiguration g = plugin.globalConfig();
        g.set("groups.builder.team", "red");
        ChatManager chat = plugin.chat();
        chat.load();
        assertEquals("default", chat.group(alex).id());
        server.perm(steve, "group.vip", true);
        assertEquals("builder", chat.group(steve).id());
        server.perm(steve, "group.admin", true);
        assertEquals("admin", chat.group(steve).id());
        server.perm(steve, "group.admin", false);
        g.set("scoreboard-teams.enabled", false);
        g.set("scoreboard-teams.fallback-to-team-prefix", true);
        chat.load();
        assertEquals("vip", chat.group(steve).id());
        assertEquals("default", chat.group(alex).id());
        g.set("scoreboard-teams.enabled", true);
        chat.load();
        assertEquals("team:blue", chat.group(alex).id());
        server.perm(alex, "reinchat.filter.bypass", true);
        alex.chat("hey");
        assertTrue(last(steve).startsWith("<blue>[B]</blue> <click"));
    }

    @Test
    void legacyHexAndGradientNeedTheirRights() {
        String typed = "&cA <#00ff00>B <gradient:red:blue>CD</gradient>";
        String line = said(typed);
        assertTrue(line.endsWith("<gray>&cA \\<#00ff00>B \\<gradient:red:blue>CD\\</gradient>"), line);
        server.perm(steve, "reinchat.chat.legacy", true);
        line = said(typed);
        assertTrue(line.endsWith("<red>A \\<#00ff00>B \\<gradient:red:blue>CD\\</gradient>"), line);
        server.perm(steve, "reinchat.chat.hex", true);
        server.perm(steve, "reinchat.chat.gradient", true);
        line = said(typed);
        assertTrue(line.endsWith("<red>A <#00ff00>B <red>C</red><blue>D"), line);
    }
}
