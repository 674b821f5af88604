/*
 * Stand-in for the PlaceholderAPI plug-in (not served by any registry). PlaceholderExpansion: the
 * base a plug-in extends to answer %identifier_params% placeholders.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A set of placeholders under one identifier. */
public abstract class PlaceholderExpansion {

    /** @return the part before the first underscore, e.g. "reinchat" in %reinchat_tag% */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** @return whether the expansion should survive a PlaceholderAPI reload */
    public boolean persist() {
        return false;
    }

    /**
     * Answers a placeholder; by default hands the online player (or null) to
     * {@link #onPlaceholderRequest}.
     *
     * @return the value, or null to leave the placeholder as written
     */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : Bukkit.getPlayer(player.getUniqueId());
        return onPlaceholderRequest(online, params);
    }

    /** @return the value, or null to leave the placeholder as written */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** @return whether the expansion was registered */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
