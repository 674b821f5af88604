/*
 * Builds one randomized round per call from a config section, drawing words, operands, questions
 * or characters with ThreadLocalRandom. Unknown types and unusable data both give null, so the
 * manager can log a warning and try another type. Each matcher closes over its own answer, so
 * matching shares no state and can run on the chat thread.
 */
package rein.me.chat.chatgames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The five round types. Each one builds a round from its config section
 * or returns null when the section holds no usable data. A round carries
 * everything the manager needs to run the game: placeholder tags for the
 * announce lines, the accepted answer, and the matcher for chat guesses.
 */
public final class Rounds {

    /**
     * A ready to run round.
     *
     * @param type the round type
     * @param tags placeholder tags for the announce lines (like &lt;word&gt;)
     * @param answer the displayed form of the answer, used on win and timeout
     * @param matcher accepts a trimmed chat message and decides if it wins
     */
    public record Round(String type, Map<String, String> tags, String answer,
                        Predicate<String> matcher) {

        public boolean matches(String input) {
            return matcher.test(input);
        }
    }

    /**
     * Iteration order for the manager's candidate lists; each name must also appear as a case in
     * create.
     */
    public static final List<String> TYPES =
            List.of("unscramble", "math", "trivia", "reaction", "fill");

    private Rounds() {
    }

    public static Round create(String type, ConfigurationSection s) {
        return switch (type) {
            case "unscramble" -> unscramble(s);
            case "math" -> math(s);
            case "trivia" -> trivia(s);
            case "reaction" -> reaction(s);
            case "fill" -> fill(s);
            default -> null;
        };
    }

    /**
     * The answer is the trimmed word as listed, and the guess is compared ignoring case, so the
     * uppercase display does not affect matching.
     */
    private static Round unscramble(ConfigurationSection s) {
        String word = pick(s.getStringList("words"));
        if (word == null) {
            return null;
        }
        String shown = scramble(word);
        if (s.getBoolean("uppercase", true)) {
            shown = shown.toUpperCase(Locale.ROOT);
        }
        return new Round("unscramble", Map.of("word", shown), word,
                in -> in.equalsIgnoreCase(word));
    }

    /**
     * Shuffles the word, retrying a few times so the result is not the
     * word itself. Words of one repeated letter cannot be scrambled and
     * are returned as they are.
     */
    private static String scramble(String word) {
        // A word such as "aaa" has one distinct char and would shuffle to itself, so it is shown
        // unchanged.
        if (word.chars().distinct().count() < 2) {
            return word;
        }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        char[] chars = word.toCharArray();
        // Each attempt reshuffles the previous result with a Fisher-Yates pass. If all 20 attempts
        // give the word back, that last result is returned.
        for (int attempt = 0; attempt < 20; attempt++) {
            for (int i = chars.length - 1; i > 0; i--) {
                int j = rnd.nextInt(i + 1);
                char tmp = chars[i];
                chars[i] = chars[j];
                chars[j] = tmp;
            }
            if (!new String(chars).equalsIgnoreCase(word)) {
                break;
            }
        }
        return new String(chars);
    }

    private static Round math(ConfigurationSection s) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int min = s.getInt("min", 1);
        // Max is forced above min. With the defaults 1 and 50, plus and minus operands are 1..50.
        int max = Math.max(min + 1, s.getInt("max", 50));
        // Multiplication ignores min and max and draws both factors from 2..multiply-max, which is
        // at least 3; the default 12 gives 2..12.
        int multiplyMax = Math.max(3, s.getInt("multiply-max", 12));
        boolean negatives = s.getBoolean("allow-negative", false);

        List<String> operators = new ArrayList<>(s.getStringList("operators"));
        // Entries other than plus, minus and times are discarded; if none remain, all three are
        // allowed.
        operators.removeIf(o -> !List.of("+", "-", "*").contains(o.trim()));
        if (operators.isEmpty()) {
            operators = List.of("+", "-", "*");
        }
        String op = operators.get(rnd.nextInt(operators.size())).trim();

        int a;
        int b;
        long result;
        switch (op) {
            case "-":
                a = rnd.nextInt(min, max + 1);
                b = rnd.nextInt(min, max + 1);
                // Unless negatives are allowed, operands are swapped so the result is never
                // negative: 7 and 12 become 12 - 7 with answer "5".
                if (!negatives && b > a) {
                    int tmp = a;
                    a = b;
                    b = tmp;
                }
                result = (long) a - b;
                break;
            case "*":
                a = rnd.nextInt(2, multiplyMax + 1);
                b = rnd.nextInt(2, multiplyMax + 1);
                result = (long) a * b;
                break;
            default:
                a = rnd.nextInt(min, max + 1);
                b = rnd.nextInt(min, max + 1);
                result = (long) a + b;
                break;
        }

        // Times is displayed as the multiplication sign, and the answer is the plain decimal
        // result.
        String question = a + " " + (op.equals("*") ? "\u00d7" : op) + " " + b;
        String expected = String.valueOf(result);
        // The guess must equal the digits exactly, so "05" or "+5" do not win.
        return new Round("math", Map.of("question", question), expected,
                in -> in.trim().equals(expected));
    }

    private static Round trivia(ConfigurationSection s) {
        List<Map<?, ?>> questions = s.getMapList("questions");
        if (questions.isEmpty()) {
            return null;
        }
        Map<?, ?> entry = questions.get(ThreadLocalRandom.current().nextInt(questions.size()));

        Object question = entry.get("question");
        List<String> answers = new ArrayList<>();
        // An "answers" list takes precedence over a single "answer"; the first listed answer is
        // the one shown on win and timeout.
        if (entry.get("answers") instanceof List<?> list) {
            for (Object o : list) {
                answers.add(String.valueOf(o).trim());
            }
        } else if (entry.get("answer") != null) {
            answers.add(String.valueOf(entry.get("answer")).trim());
        }
        // Entries without a question or any answer give null, and the manager then tries another
        // type.
        if (question == null || answers.isEmpty()) {
            return null;
        }

        boolean caseSensitive = s.getBoolean("case-sensitive", false);
        return new Round("trivia", Map.of("question", String.valueOf(question)),
                answers.get(0),
                in -> {
                    for (String answer : answers) {
                        if (caseSensitive ? answer.equals(in) : answer.equalsIgnoreCase(in)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    private static Round reaction(ConfigurationSection s) {
        // Length is clamped to 3..20, so 50 becomes 20 and 1 becomes 3.
        int length = Math.max(3, Math.min(20, s.getInt("length", 8)));
        String characters = s.getString("characters", "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        if (characters == null || characters.isEmpty()) {
            return null;
        }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(rnd.nextInt(characters.length())));
        }
        String code = sb.toString();
        // Unlike trivia, the code is matched case-sensitively unless the config turns it off.
        boolean caseSensitive = s.getBoolean("case-sensitive", true);
        return new Round("reaction", Map.of("code", code), code,
                in -> caseSensitive ? in.equals(code) : in.equalsIgnoreCase(code));
    }

    private static Round fill(ConfigurationSection s) {
        String word = pick(s.getStringList("words"));
        // Needs at least three chars here and at least three letters below. Only letters are
        // blanked, so spaces and punctuation stay visible.
        if (word == null || word.length() < 3) {
            return null;
        }
        double ratio = Math.max(0.1, Math.min(0.8, s.getDouble("blank-ratio", 0.4)));

        List<Integer> letters = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetter(word.charAt(i))) {
                letters.add(i);
            }
        }
        if (letters.size() < 3) {
            return null;
        }
        Collections.shuffle(letters);
        // Blank count is the rounded share of letters: 5 letters at ratio 0.4 gives 2 blanks. It
        // is capped so at least one letter stays visible.
        int blanks = Math.max(1, (int) Math.round(letters.size() * ratio));
        blanks = Math.min(blanks, letters.size() - 1);

        char[] shown = word.toCharArray();
        for (int i = 0; i < blanks; i++) {
            shown[letters.get(i)] = '_';
        }
        // Chars are separated by spaces so each blank is visible, as in "a _ p l _".
        StringBuilder display = new StringBuilder();
        for (int i = 0; i < shown.length; i++) {
            if (i > 0) {
                display.append(' ');
            }
            display.append(shown[i]);
        }

        return new Round("fill", Map.of("word", display.toString()), word,
                in -> in.equalsIgnoreCase(word));
    }

    /**
     * Blank entries are skipped and the rest trimmed. Null means nothing usable, which makes the
     * caller return null.
     */
    private static String pick(List<String> list) {
        List<String> clean = new ArrayList<>();
        for (String s : list) {
            if (s != null && !s.isBlank()) {
                clean.add(s.trim());
            }
        }
        return clean.isEmpty() ? null : clean.get(ThreadLocalRandom.current().nextInt(clean.size()));
    }
}
