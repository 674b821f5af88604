/* Stand-in for the Paper API: plug-in message channel registration. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Which plug-in may send on, and who listens to, each channel. */
public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
}
