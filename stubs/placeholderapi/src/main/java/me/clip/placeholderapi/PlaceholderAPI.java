/*
 * Stand-in for the PlaceholderAPI plug-in (not served by any registry). PlaceholderAPI: the
 * registry of expansions and setPlaceholders, which replaces each %identifier_params% whose
 * expansion answers.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** Static entry points of PlaceholderAPI. */
public final class PlaceholderAPI {

    /** %identifier_params%: the identifier runs to the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    // Read from the async chat thread; expansions register on the main thread.
    static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** @return the text with every placeholder a registered expansion answers replaced */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            // Unknown placeholders, and those the expansion declines (null), stay as written.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    /** Adds the expansion under its lowercased identifier; used by PlaceholderExpansion.register(). */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) {
            return false;
        }
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }
}
