/* Stand-in for the Paper API: a player, as org.bukkit.entity.Player. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** The name shown in chat (the player's name). */
    Component displayName();

    int getPing();

    /** Says the text as this player: a "/..." runs as a command, anything else is chat. */
    void chat(String msg);

    /** Re-sends the command list to the client. */
    void updateCommands();

    void playSound(Location location, String sound, float volume, float pitch);

    /** Sends a plug-in message on a channel the plug-in registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
