/* Stand-in for the Paper server's plug-in message channels. */
package stub.paper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Outgoing channels per plug-in, and incoming listeners. */
final class StubMessenger implements Messenger {

    private record Outgoing(Plugin plugin, String channel) {
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final StubServer server;
    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    StubMessenger(StubServer server) {
        this.server = server;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Bukkit's messenger checks the channel name and throws on a repeated registration; this
        // stub checks neither and keeps duplicates, so a listener registered twice is called twice
        // per message.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    /** Drops every registration of a disabled plug-in. */
    void unregisterAll(Plugin plugin) {
        outgoing.removeIf(o -> o.plugin() == plugin);
        incoming.removeIf(i -> i.plugin() == plugin);
    }

    /** Hands an incoming message to each listener of the channel. */
    void dispatch(String channel, Player carrier, byte[] message) {
        for (Incoming i : incoming) {
            if (!i.channel().equals(channel)) continue;
            try {
                i.listener().onPluginMessageReceived(channel, carrier, message.clone());
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to "
                        + i.plugin().getName(), e);
            }
        }
    }
}
