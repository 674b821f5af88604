/* The round building chat games rest on: Rounds.create for each type and its fallbacks. */
package rein.me.chat.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Builds rounds from inline YAML sections without a server; each one-letter section feeds the type
 * it is passed with.
 */
class ChatGameTest {

    @Test
    void roundsAreBuiltFromTheirSection() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString("""
                m: {operators: ["-", "/"], min: 1, max: 1}
                f: {words: [abcde], blank-ratio: 0.9}
                u: {words: ["  ", aaa]}
                t: {questions: [{question: Q, answer: Bone}]}
                r: {length: 50, characters: x}
                e: {words: []}
                """);
        Rounds.Round math = Rounds.create("math", c.getConfigurationSection("m"));
        // Max is raised above min, "/" is dropped, and minus never goes below zero.
        Matcher q = Pattern.compile("([12]) - ([12])").matcher(math.tags().get("question"));
        // The question must read a - b with a at least b. The string compare is enough because
        // both operands are single digits.
        assertTrue(q.matches() && q.group(1).compareTo(q.group(2)) >= 0, math.tags().toString());
        String diff = math.answer();
        // The answer matches only as written: a leading zero or a plus sign is not accepted as the
        // same number.
        assertTrue(math.matches(diff) && !math.matches("0" + diff) && !math.matches("+" + diff));
        Rounds.Round fill = Rounds.create("fill", c.getConfigurationSection("f"));
        // With blank-ratio 0.9 on the five-letter word, four letters become underscores, and the
        // full word matches when typed in upper case.
        assertEquals(4, fill.tags().get("word").chars().filter(ch -> ch == '_').count());
        assertTrue(fill.matches("ABCDE"));
        // The blank-only word is skipped and the remaining word comes out upper-cased. Shuffling
        // "aaa" still gives AAA, so the tag is fixed.
        assertEquals(Map.of("word", "AAA"), Rounds.create("unscramble", c.getConfigurationSection("u")).tags());
        Rounds.Round trivia = Rounds.create("trivia", c.getConfigurationSection("t"));
        // Trivia matching ignores case, while answer() keeps the configured spelling.
        assertTrue(trivia.matches("bone") && trivia.answer().equals("Bone"));
        Rounds.Round reaction = Rounds.create("reaction", c.getConfigurationSection("r"));
        // A requested length of 50 yields a 20-character code, and matching it is case-sensitive.
        assertEquals("x".repeat(20), reaction.answer());
        assertFalse(reaction.matches("X".repeat(20)));
        // An empty word list and an unknown type both give null instead of a round.
        assertNull(Rounds.create("unscramble", c.getConfigurationSection("e")));
        assertNull(Rounds.create("dice", c.getConfigurationSection("e")));
    }
}
