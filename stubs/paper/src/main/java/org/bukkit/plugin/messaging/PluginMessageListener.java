/* Stand-in for the Paper API: receives plug-in messages on a channel. */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plug-in messages; the player is the connection the message came in on. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
