/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). Placeholders: expands PlaceholderAPI placeholders when that plug-in is enabled.
 */
package rein.me.core.hook;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Optional hook into PlaceholderAPI. */
public final class Placeholders {

    private Placeholders() {
    }

    /** @return the text with %placeholders% expanded for the player, or unchanged without PlaceholderAPI */
    public static String apply(OfflinePlayer player, String text) {
        // PlaceholderAPI's classes are only touched when its plug-in is there to provide them.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
