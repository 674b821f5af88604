/*
 * The staff commands through the stand-in server with ReinChat enabled: /reinchat (help,
 * reload of an edited file, view), /sudo, /chatoffenses on filter rows (paging, recent, clear),
 * /mutechat, /clearchat, /broadcast, the timed broadcasts of broadcasts.yml, and chat games
 * (/chatgames, a winning guess with its reward, a timeout, stop, the automatic round).
 */
package rein.me.chat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import rein.me.chat.storage.OffenseStore;
import stub.paper.StubPlayer;

/**
 * The start override does not join Steve and Alex, so only Staff (an operator) and Bob are online.
 * Both start each test with empty line lists.
 */
class StaffCommandsTest extends PluginTest {

    /** One datum per type, so each answer is known; the reward set "prizes" has a weight-0 entry. */
    private static final String GAMES = """
            interval-seconds: 10
            min-players: 3
            timeout-seconds: 5
            games:
              unscramble: {words: [creeper], rewards: prizes, announce: ["U <word>"]}
              math: {operators: ["*"], multiply-max: 3, rewards: prizes, announce: ["M <question>"]}
              trivia: {questions: [{question: Q, answers: [bone, bones]}], rewards: prizes, announce: ["T <question>"]}
              reaction: {rewards: nothing-here, announce: ["R <code>"]}
              fill: {words: [beacon], rewards: prizes, announce: ["F <word>"]}
            rewards:
              default:
                - {name: Plain, commands: ["broadcast <player> got plain"], message: Enjoy}
              prizes:
                - {name: Never, weight: 0}
                - {name: Gem, weight: 2, commands: ["/broadcast <player> got a gem"], message: "You got a gem"}
            messages:
              winner: ["<player> won: <answer> <reward>"]
              timeout: ["Timed out: <answer>"]
              cancelled: ["Cancelled"]
            """;

    StubPlayer staff;
    StubPlayer bob;

    /** chatgames.yml written before enabling; Staff and Bob join. */
    @Override
    @BeforeEach
    protected void start() throws Exception {
        // The folder may not exist yet in a fresh temporary directory. Writing the file before
        // enable makes the plug-in read these games instead of its defaults.
        Files.createDirectories(dir.resolve("plugins/ReinChat"));
        Files.writeString(dir.resolve("plugins/ReinChat/chatgames.yml"), GAMES);
        enable();
        staff = server.join("Staff");
        staff.setOp(true);
        bob = server.join("Bob");
        // Join lines are cleared so that tests can index received lines from zero.
        staff.clearReceived();
        bob.clearReceived();
    }

    /** Ticks until the player got a line containing text (store replies come from another thread). */
    private void await(StubPlayer p, String text) throws InterruptedException {
        // Tries up to 200 times, each a tick plus 10 ms (about two seconds in all), before the
        // final assert reports what did arrive.
        for (int i = 0; i < 200 && p.received().stream().noneMatch(l -> l.contains(text)); i++) {
            server.tick(1);
            Thread.sleep(10);
        }
        assertTrue(p.received().stream().anyMatch(l -> l.contains(text)), text + " in " + p.received());
    }

    @Test
    void reinchatHelpReloadAndView() throws Exception {
        bob.chat("/reinchat reload");
        assertTrue(last(bob).endsWith("You don't have permission to do that."), last(bob));
        staff.chat("/reinchat");
        // With no arguments, /reinchat prints the admin help, and its header is the first line.
        assertTrue(staff.received().get(0).contains("ReinChat admin"), staff.received().toString());

        Path messages = dir.resolve("plugins/ReinChat/messages.yml");
        // The reply text is changed on disk, and the reload shows the new text at once.
        Files.writeString(messages, Files.readString(messages).replace("ReinChat reloaded.", "Fresh files."));
        staff.chat("/reinchat reload");
        assertTrue(last(staff).endsWith("Fresh files."), last(staff));

        // [inv] in chat records a snapshot. The line Staff gets carries a /reinchat view command
        // with a 36-character UUID.
        bob.chat("[inv]");
        Matcher id = Pattern.compile("/reinchat view ([0-9a-f-]{36})").matcher(last(staff));
        assertTrue(id.find(), last(staff));
        staff.chat("/reinchat view " + id.group(1));
        // The snapshot opens as a 54-slot, six-row inventory.
        assertEquals(54, staff.getOpenInventory().getTopInventory().getSize());
        // An id with no stored snapshot gets the expired reply, even from Bob, who is not an
        // operator.
        bob.chat("/reinchat view nope");
        assertTrue(last(bob).endsWith("That snapshot has expired."), last(bob));
    }

    @Test
    void sudoSpeaksOrRunsForAnotherPlayerUnlessExempt() {
        staff.chat("/sudo Bob hello there");
        assertTrue(last(staff).contains("Bob") && last(staff).endsWith("hello there"), last(staff));
        // A slash command runs as Bob with Bob's own permissions, so Bob gets the refusal.
        staff.chat("/sudo Bob /reinchat reload");
        assertTrue(last(bob).endsWith("You don't have permission to do that."), last(bob));
        server.perm(bob, "reinchat.sudo.exempt", true);
        staff.chat("/sudo Bob hi");
        assertTrue(last(staff).endsWith("Bob can't be made to chat."), last(staff));
    }

    @Test
    void chatOffensesPagesNewestFirstListsRecentAndClears() throws Exception {
        // The filter records this line as an advertising offense. With the eleven rows added
        // below, Bob has 12 offenses.
        bob.chat("join my server now");
        UUID id = bob.getUniqueId();
        for (int i = 2; i <= 12; i++) {
            // Rows 2 to 12 are recorded in order, so "message 12" is the newest.
            plugin.offenses().record(new OffenseStore.Offense(0, id, "Bob", "server", "advertising", "BLOCK", "x",
                    "message " + i, System.currentTimeMillis()));
        }
        staff.clearReceived();
        staff.chat("/chatoffenses Bob");
        // 12 offenses make two pages here. The line right after the page header is message 12, so
        // the newest comes first.
        await(staff, "has <white>12</white> offense(s), page 1/2");
        assertTrue(staff.received().get(1).endsWith("message 12"), staff.received().toString());

        staff.clearReceived();
        staff.chat("/chatoffenses Bob 2");
        await(staff, "page 2/2");
        // Page two holds the header and the two oldest rows, ending with the line the filter
        // caught.
        assertEquals(3, staff.received().size(), staff.received().toString());
        assertTrue(last(staff).contains("advertising (BLOCK)") && last(staff).endsWith("join my server now"));

        staff.clearReceived();
        staff.chat("/chatoffenses recent");
        await(staff, "Latest offenses:");
        // recent prints a header line and ten rows.
        assertEquals(11, staff.received().size());
        staff.chat("/chatoffenses clear Bob");
        await(staff, "Cleared <white>12</white> offense(s) of <white>Bob");
    }

    @Test
    void mutechatTimedBlocksAllButBypassAndExpires() {
        server.perm(bob, "reinchat.filter.bypass", true);
        // "5x" is rejected as a duration.
        staff.chat("/mutechat 5x");
        assertTrue(last(staff).contains("'5x' is no duration"), last(staff));
        staff.chat("/mutechat 1s");
        assertTrue(last(bob).endsWith("Public chat was muted by Staff for 1s."), last(bob));
        bob.chat("muted words");
        // Bob's filter bypass does not lift the mute, while Staff, an operator, can still talk.
        assertTrue(last(bob).contains("Public chat is muted for another"), last(bob));
        staff.chat("staff words");
        assertTrue(last(bob).endsWith("staff words"), last(bob));
        // 20 ticks is one second, so the 1s mute ends here and its end is announced.
        server.tick(20);
        assertTrue(last(bob).endsWith("Public chat is no longer muted."), last(bob));
        // Without a duration, /mutechat toggles: the first call mutes with no end, and the second
        // unmutes.
        staff.chat("/mutechat");
        staff.chat("/mutechat");
        assertTrue(last(bob).endsWith("Public chat was unmuted by Staff."), last(bob));
    }

    @Test
    void clearchatBlanksPlayersWithoutBypassAndNamesWhoCleared() {
        staff.chat("/clearchat");
        // Bob gets 100 blank lines before the notice, while Staff gets nothing but the notice.
        assertEquals(100, bob.received().stream().filter(String::isEmpty).count());
        assertEquals(List.of(last(staff)), staff.received());
        assertTrue(last(bob).endsWith("Chat was cleared by <white>Staff<gray>."), last(bob));
    }

    @Test
    void broadcastPutsTheFormatPrefixBeforeTheText() {
        staff.chat("/broadcast <red>Server restarts soon");
        // The prefix comes from the broadcast format, and the text keeps its own MiniMessage tags.
        assertEquals("<dark_gray>[<#b00b69>Broadcast</#b00b69>] <red>Server restarts soon", last(bob));
        staff.chat("/broadcast");
        // With no text, the usage is printed, with its angle bracket escaped so it shows
        // literally.
        assertEquals("/broadcast \\<message>", last(staff));
    }

    @Test
    void timedBroadcastsCycleWithHoverAndClickThenRandom() throws Exception {
        Path file = dir.resolve("plugins/ReinChat/broadcasts.yml");
        // Broadcasts run once a second in order, without the prefix; the second entry carries a
        // hover text and a click that runs /tag.
        Files.writeString(file, "interval-seconds: 1\ncycle: true\nformat:\n  use-prefix: false\nmessages:\n"
                + "  - one\n  - message: two\n    hover: tip\n    click:\n      action: run_command\n      value: /tag\n");
        staff.chat("/reinchat reload");
        bob.clearReceived();
        // 60 ticks are three intervals, which gives one, two, one.
        server.tick(60);
        assertEquals(List.of("one", "<click:run_command:'/tag'><hover:show_text:'tip'>two", "one"), bob.received());

        Files.writeString(file, Files.readString(file).replace("cycle: true", "cycle: false"));
        staff.chat("/reinchat reload");
        bob.clearReceived();
        // 2000 ticks are 100 seconds, so 100 broadcasts go out in random order, and each entry
        // shows up at least once.
        server.tick(2000);
        assertEquals(100, bob.received().size());
        assertTrue(bob.received().contains("one") && bob.received().stream().anyMatch(l -> l.endsWith("two")));
    }

    @Test
    void eachTypeIsWonByAGuessAndPaysItsReward() {
        // Answers come faster than the anti-spam delay allows.
        server.perm(bob, "reinchat.filter.bypass", true);
        // Fixed guesses for types whose answer is not in the announcement. Trivia uses its second
        // accepted answer, and the upper-case words still match.
        Map<String, String> answers = Map.of("unscramble", "CREEPER", "trivia", "Bones", "fill", "BEACON");
        for (String type : List.of("unscramble", "math", "trivia", "reaction", "fill")) {
            staff.chat("/chatgames start " + type);
            // An announcement is a letter and a space, then either "a × b" for math or the rest of
            // the line. For reaction, the rest is the code itself, and it is used as the guess.
            Matcher m = Pattern.compile("^[A-Z] (?:(\\d) × (\\d)|(.*))$").matcher(last(bob));
            assertTrue(m.find(), last(bob));
            String guess = type.equals("math") ? String.valueOf(Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)))
                    : answers.getOrDefault(type, m.group(3));
            bob.clearReceived();
            bob.chat(guess);
            // One tick lets the win and the reward run before the checks.
            server.tick(1);
            // Reaction points at nothing-here, which is not a reward set, so the default Plain
            // reward is paid. Every other type uses prizes, where Never has weight 0 and Gem is
            // always chosen.
            String reward = type.equals("reaction") ? "Plain" : "Gem";
            assertTrue(bob.received().stream().anyMatch(l -> l.startsWith("Bob won: ") && l.endsWith(" " + reward)),
                    type + ": " + bob.received());
            // Reward commands run with <player> filled in, both with the leading slash in Gem's
            // command and without one in Plain's.
            assertTrue(bob.received().stream().anyMatch(l -> l.contains("Bob got " + (reward.equals("Gem") ? "a gem" : "plain"))));
            // The reward message is the last line the winner gets.
            assertEquals(reward.equals("Gem") ? "You got a gem" : "Enjoy", last(bob));
        }
    }

    @Test
    void roundsTimeOutStopAndRefuseMistakes() {
        staff.chat("/chatgames start fill");
        staff.chat("/chatgames start math");
        assertTrue(last(staff).endsWith("A chat game is already running."), last(staff));
        // timeout-seconds 5 is 100 ticks; the timeout line shows the fill answer in its configured
        // lower case.
        server.tick(100);
        assertEquals("Timed out: beacon", last(bob));

        staff.chat("/chatgames start dice");
        // The refusal lists the known types in a fixed order.
        assertTrue(last(staff).endsWith("Unknown game type 'dice'. Types: unscramble, math, trivia, reaction, fill"));
        staff.chat("/chatgames start trivia");
        staff.chat("/chatgames stop");
        assertEquals("Cancelled", last(bob));
        staff.chat("/chatgames stop");
        assertTrue(last(staff).endsWith("No chat game is running."), last(staff));
    }

    @Test
    void automaticRoundStartsAfterTheIntervalWithEnoughPlayers() {
        server.join("Cara");
        // interval-seconds 10 is 200 ticks, and Cara makes the three players that min-players
        // needs. No round is announced by tick 199, and one is announced at tick 200.
        server.tick(199);
        assertFalse(bob.received().stream().anyMatch(l -> l.matches("^[UMTRF] .*")), bob.received().toString());
        server.tick(1);
        assertTrue(last(bob).matches("^[UMTRF] .*"), last(bob));
    }
}
