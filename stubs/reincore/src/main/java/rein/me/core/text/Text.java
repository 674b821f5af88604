/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). Text: MiniMessage parsing of config text (legacy &/§ codes and &#rrggbb
 * understood), plain-text flattening, joining lines, and rendering a player's own chat text with
 * only the formatting the player is allowed.
 */
package rein.me.core.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Text helpers built on Adventure's MiniMessage. */
public final class Text {

    /** What a player may use inside their own chat text. */
    public record Allow(boolean legacy, boolean hex, boolean gradient) {
    }

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private static final Map<Character, String> LEGACY = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));

    /** Legacy code, legacy hex, MiniMessage hex colour, gradient open/close: the forms Allow grants. */
    private static final Pattern FORMS = Pattern.compile(
            "(?<legacy>[&§][0-9a-fk-or])|&#(?<hex>[0-9a-f]{6})|(?<minihex><#[0-9a-f]{6}>)"
                    + "|(?<gradient><gradient(?::[#\\w.-]+)*>|</gradient>)",
            Pattern.CASE_INSENSITIVE);

    private Text() {
    }

    /** Parses config text as MiniMessage, legacy codes and &#rrggbb included. */
    public static Component parse(String mini, TagResolver... resolvers) {
        return MINI.deserialize(convert(mini, new Allow(true, true, true), false), resolvers);
    }

    /** @return the component's text without any formatting */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** @return the components joined by new lines, e.g. for a hover */
    public static Component lines(Iterable<? extends ComponentLike> lines) {
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /**
     * Renders text a player wrote. Everything the player typed is literal, except the legacy
     * codes, hex colours and gradients that {@code allow} grants.
     *
     * @param colorSpec the player's chat colour (a MiniMessage tag or legacy code), or null
     */
    public static Component player(String text, Allow allow, String colorSpec) {
        String color = colorSpec == null ? "" : convert(colorSpec, new Allow(true, true, true), false);
        return MINI.deserialize(color + convert(text, allow, true));
    }

    /**
     * Turns the granted forms into MiniMessage tags; with {@code escape}, all other text is made
     * literal, so a tag typed by a player (a click, a hover) is shown as typed.
     */
    private static String convert(String text, Allow allow, boolean escape) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        Matcher m = FORMS.matcher(text);
        int last = 0;
        while (m.find()) {
            String tag = null;
            if (m.group("legacy") != null && allow.legacy()) {
                tag = "<" + LEGACY.get(Character.toLowerCase(m.group("legacy").charAt(1))) + ">";
            } else if (m.group("hex") != null && allow.hex()) {
                tag = "<#" + m.group("hex").toLowerCase(Locale.ROOT) + ">";
            } else if (m.group("minihex") != null && allow.hex()) {
                tag = m.group("minihex");
            } else if (m.group("gradient") != null && allow.gradient()) {
                tag = m.group("gradient");
            }
            // Config text keeps its own tags as they are; only a player's denied forms stay literal.
            if (tag == null) {
                continue;
            }
            out.append(escape ? escape(text.substring(last, m.start())) : text.substring(last, m.start()));
            out.append(tag);
            last = m.end();
        }
        String rest = text.substring(last);
        return out.append(escape ? escape(rest) : rest).toString();
    }

    /** Makes every '<' and '\' literal for MiniMessage, so no tag can start inside the text. */
    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("<", "\\<");
    }
}
