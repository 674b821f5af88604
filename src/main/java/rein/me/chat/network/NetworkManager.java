/*
 * Connects this server's chat features to a proxy over one Bukkit plugin-message channel. start()
 * reads the config and, when enabled, registers the channel and the join listener, then schedules
 * a HELLO for each online player. Outgoing traffic goes through send() and transmit(), which wrap
 * a body in a Packet and ride on some online player's connection. Incoming bytes pass through
 * onPluginMessageReceived, Packet.decode and handle, which passes each type to the mute, channel,
 * private-message or broadcast subsystem. The connected flag becomes true on the first decoded
 * packet and gates every send except HELLO and the flush of a pending mute.
 */
package rein.me.chat.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

import rein.me.chat.ReinChat;
import rein.me.chat.protocol.Bodies;
import rein.me.chat.protocol.Packet;
import rein.me.chat.protocol.PacketType;
import rein.me.chat.protocol.Protocol;
import rein.me.chat.protocol.ProtocolException;
import rein.me.core.ReinCore;

/**
 * Cross-server glue between this server and the ReinChat-Velocity proxy plugin.
 * It has two jobs,
 *
 * <ul>
 *   <li>send packets - {@link #send} over a player's connection (a Bukkit message
 *       needs a player to carry it);</li>
 *   <li>receive packets - {@link #onPluginMessageReceived}, then hand the body to
 *       the matching plugin subsystem.</li>
 * </ul>
 *
 * Off by default (network.enabled). Until a packet has been received from the
 * proxy, {@link #isConnected()} stays false.
 */
public final class NetworkManager implements PluginMessageListener, Listener {

    /**
     * Largest serialised component sent as JSON; anything bigger is sent as plain text.
     */
    private static final int MAX_JSON_BYTES = 24_000;

    private final ReinChat plugin;

    /**
     * Set only by start() from network.enabled; while false, stop() skips unregistering and
     * isConnected, publishMute and incoming messages all return early.
     */
    private volatile boolean enabled;
    /** set once a valid packet has been received */
    private volatile boolean connected;
    /** whether the "connected to the proxy" line has been logged yet */
    private volatile boolean announced;
    /** whether the protocol-mismatch warning has been logged yet */
    private volatile boolean versionWarned;

    /** per-feature switches, read from the config */
    private volatile boolean sharePublic = true;
    private volatile boolean shareChannels = true;
    private volatile boolean sharePrivate = true;
    private volatile boolean shareMute = true;
    private volatile boolean shareBroadcast = true;

    /** mute state published before there was a connection to send it on */
    private volatile Bodies.MuteState pendingMute;

    /**
     * Does no channel work; nothing is registered until start() is called.
     */
    public NetworkManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    /** Registers the Bukkit channels and says hello. */
    public void start() {
        // load() runs first, so the share switches are current even when the network is off and
        // start() returns at the next check.
        load();
        this.enabled = plugin.getConfig().getBoolean("network.enabled", false);
        // Returning here leaves enabled false, so stop() will not try to unregister channels that
        // were never registered.
        if (!enabled) return;

        Messenger messenger = plugin.getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(plugin, Protocol.CHANNEL);
        // The incoming registration makes this object the listener, which is how
        // onPluginMessageReceived gets called.
        messenger.registerIncomingPluginChannel(plugin, Protocol.CHANNEL, this);
        // Registers onJoin; it only runs when the network is enabled, so disabled servers never
        // send HELLO.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        plugin.getLogger().info("Network chat enabled. Waiting for the ReinChat-Velocity proxy plugin"
                + " (it answers when the first player is online).");

        // anyone already here gets the greeting too (a reload, say)
        for (Player p : Bukkit.getOnlinePlayers()) scheduleHello(p);
    }

    /** Re-reads the feature switches. */
    public void load() {
        // Only the share switches are re-read; enabled and the channel registration stay as
        // start() left them.
        FileConfiguration c = plugin.getConfig();
        // Each key defaults to true, so a config that lacks one shares that feature.
        this.sharePublic = c.getBoolean("network.public-chat", true);
        this.shareChannels = c.getBoolean("network.channels", true);
        this.sharePrivate = c.getBoolean("network.private-messages", true);
        this.shareMute = c.getBoolean("network.mute", true);
        this.shareBroadcast = c.getBoolean("network.broadcast", true);
    }

    /** Unregisters the channels. */
    public void stop() {
        // Mirrors start(): if it never registered the channels there is nothing to undo.
        if (!enabled) return;
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.unregisterOutgoingPluginChannel(plugin, Protocol.CHANNEL);
        messenger.unregisterIncomingPluginChannel(plugin, Protocol.CHANNEL, this);
        // Clearing connected makes isConnected and every share check false. announced and
        // versionWarned are not reset, so those log lines are not repeated after a later start().
        this.connected = false;
    }

    public boolean isConnected() {
        // Needs both flags: connected becomes true only from a decoded packet, and enabled
        // reflects the config at the last start().
        return enabled && connected;
    }

    /** Whether chat sent right now should also go out to the other servers. */
    public boolean publicChatOn() {
        return isConnected() && sharePublic;
    }

    /**
     * These gates use the same share flags that handle() checks on receipt, so a switched-off
     * feature is neither sent nor accepted.
     */
    public boolean channelsOn() {
        return isConnected() && shareChannels;
    }

    public boolean privateOn() {
        return isConnected() && sharePrivate;
    }

    public boolean broadcastOn() {
        return isConnected() && shareBroadcast;
    }

    // ---- hello / connectivity ----

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        scheduleHello(event.getPlayer());
    }

    private void scheduleHello(Player player) {
        // Deferred by 20 ticks, so the player is checked again, since they may have left in the
        // meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            // True when this player is alone, e.g. one player online gives size 1, which is at
            // most 1.
            boolean firstPlayer = Bukkit.getOnlinePlayers().size() <= 1;
            // greet when not yet connected, or again when this is the only player online
            if (connected && !firstPlayer) return;
            // Goes straight to transmit() because send() refuses to work until connected. Example:
            // connected with 3 players online, no hello; connected with only this player, hello
            // sent again; not connected, always sent.
            transmit(player, PacketType.HELLO, "", new byte[0]);
        }, 20L);
    }

    // ---- sending ----

    /**
     * Sends one packet over {@code carrier}'s connection. Does nothing when there is
     * no carrier or no proxy connection.
     */
    public void send(Player carrier, PacketType type, String dest, byte[] body) {
        // A packet is dropped without notice when there is no proxy connection or no carrier.
        if (!isConnected() || carrier == null) return;
        transmit(carrier, type, dest, body);
    }

    /** Sends on any online player's connection. */
    public void send(PacketType type, String dest, byte[] body) {
        // anyPlayer() returns null on an empty server, so the packet is dropped without notice by
        // the check in the other send().
        send(anyPlayer(), type, dest, body);
    }

    /** Public chat is rendered once, on the sending server, and that same line is what everywhere else delivers. */
    public void sendPublicChat(Player sender, Component rendered) {
        if (!publicChatOn()) return;
        // The speaker is the carrier, so the line leaves on their own connection.
        send(sender, PacketType.PUBLIC_CHAT, "",
                new Bodies.PublicChat(sender.getUniqueId(), sender.getName(), toJson(rendered)).encode());
    }

    /** Sends a rendered channel line; the receiving servers hand it to their channel handling. */
    public void sendChannelChat(Player sender, String channelId, Component rendered) {
        if (!channelsOn()) return;
        send(sender, PacketType.CHANNEL_CHAT, "",
                new Bodies.ChannelChat(channelId, sender.getUniqueId(), sender.getName(), toJson(rendered)).encode());
    }

    public void sendBroadcast(String message) {
        if (!broadcastOn()) return;
        // Carried by any online player; with nobody online the broadcast is not sent.
        send(PacketType.BROADCAST, "", new Bodies.BroadcastMsg(message).encode());
    }

    /**
     * Pushes the mute state to the other servers. Safe to call before any connection
     * exists: the state is then kept and sent once the proxy acknowledges the hello.
     */
    public void publishMute(boolean muted, long remainingMs, String by) {
        // Unlike send(), only enabled is checked, not connected, so the state can be stored before
        // the proxy answers.
        if (!enabled || !shareMute) return;
        // A null by becomes "", so the body always carries a string.
        Bodies.MuteState state = new Bodies.MuteState(muted, remainingMs, by == null ? "" : by);
        Player carrier = anyPlayer();
        // Sending needs both a connection and a carrier; with nobody online the state is kept even
        // when connected, and it replaces any earlier pending state, so only the latest one is
        // kept.
        if (connected && carrier != null) {
            // Cleared so an older stored state cannot be flushed on a later HELLO_ACK over this
            // newer one.
            pendingMute = null;
            transmit(carrier, PacketType.MUTE_STATE, "", state.encode());
        } else {
            // no connection yet: sent when the hello is acknowledged
            pendingMute = state;
        }
    }

    private void transmit(Player carrier, PacketType type, String dest, byte[] body) {
        // Stamps this server's name from ReinCore.serverName() as the origin. HELLO, the
        // pending-mute flush and send() all end here, so there is no connection check.
        byte[] packet = new Packet(type, ReinCore.serverName(), dest, body).encode();
        // The cap applies to the whole encoded packet, header included, so a body under 30,000
        // bytes can still be dropped once the header is added.
        if (packet.length > Protocol.MAX_BYTES) {
            plugin.getLogger().warning("Dropped an oversized network packet ("
                    + type + ", " + packet.length + " bytes).");
            return;
        }
        carrier.sendPluginMessage(plugin, Protocol.CHANNEL, packet);
    }

    private static Player anyPlayer() {
        // Takes the first player in iteration order; any player can carry a packet.
        Iterator<? extends Player> it = Bukkit.getOnlinePlayers().iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** Renders the line once for the wire: full JSON if it fits, else plain text. */
    private static String toJson(Component component) {
        String json = GsonComponentSerializer.gson().serialize(component);
        // Measured in UTF-8 bytes, not characters: 10,000 two-byte characters are 20,000 bytes and
        // fit, while 13,000 are 26,000 and fall back.
        if (json.getBytes(StandardCharsets.UTF_8).length <= MAX_JSON_BYTES) return json;

        // The fallback keeps the text but drops styling and events. It is wrapped again as a text
        // component so receivers can still read it as GSON JSON. Its size is not checked again, so
        // transmit() is the final guard.
        String plain = PlainTextComponentSerializer.plainText().serialize(component);
        return GsonComponentSerializer.gson().serialize(Component.text(plain));
    }

    // ---- receiving ----

    @Override
    public void onPluginMessageReceived(String channel, Player carrier, byte[] message) {
        if (!enabled || !channel.equals(Protocol.CHANNEL)) return;

        Packet packet;
        try {
            // Throws ProtocolException for a version mismatch or an unknown type, and a plain
            // IOException for a truncated or malformed packet.
            packet = Packet.decode(message);
        } catch (ProtocolException e) {
            // a different version means a different protocol, not a corrupt one;
            // warn about it once
            if (!versionWarned) {
                // Set before logging so only the first mismatch is logged; later ones are dropped
                // without a message.
                versionWarned = true;
                plugin.getLogger().warning("Network protocol mismatch: this ReinChat speaks "
                        + Protocol.VERSION + ", the other side speaks " + e.remoteVersion()
                        + ". Use the same ReinChat version on every server and the proxy.");
            }
            return;
        } catch (IOException e) {
            // A packet that fails to decode does not mark the server connected.
            return; // malformed packet, ignored
        }
        // Any packet that decodes, of any type, counts as a live proxy; only stop() sets this
        // false again.
        this.connected = true;

        try {
            // The catch below covers a bad body as well as an exception thrown by a subsystem, so
            // one packet cannot stop later ones from being handled.
            handle(packet, carrier);
        } catch (IOException | RuntimeException e) {
            // log a bad packet and carry on
            plugin.getLogger().warning("Bad network packet " + packet.type()
                    + " from '" + packet.origin() + "': " + e.getMessage());
        }
    }

    private void handle(Packet packet, Player carrier) throws IOException {
        switch (packet.type()) {
            case HELLO_ACK -> {
                // The connected line is logged once, however many acknowledgements arrive.
                if (!announced) {
                    announced = true;
                    plugin.getLogger().info("Connected to the network proxy (this server is '"
                            + packet.origin() + "' there).");
                }
                // Decoded before the branch, so a malformed body aborts this case even when a
                // pending mute is waiting.
                Bodies.MuteState carried = Bodies.MuteState.decode(packet.body());

                // a mute published before any connection still wins over the
                // state carried by the acknowledgement
                Bodies.MuteState pending = pendingMute;
                if (pending != null) {
                    pendingMute = null;
                    // The stored state goes out directly on the acknowledgement's carrier, and the
                    // network's carried state is then ignored.
                    transmit(carrier, PacketType.MUTE_STATE, "", pending.encode());
                } else if (shareMute) {
                    // adopt the network's current mute state
                    plugin.chatMute().applyNetwork(carried.muted(), carried.remainingMs(), carried.by(), false);
                }
            }
            case PUBLIC_CHAT -> {
                // return leaves handle() entirely, so the packet is dropped when this feature is
                // off.
                if (!sharePublic) return;
                Bodies.PublicChat m = Bodies.PublicChat.decode(packet.body());
                // Delivers the sending server's rendered line as it is, with no local formatting;
                // the sender fields in the body are not used here.
                deliverToAll(GsonComponentSerializer.gson().deserialize(m.json()));
            }
            case CHANNEL_CHAT -> {
                if (!shareChannels) return;
                Bodies.ChannelChat m = Bodies.ChannelChat.decode(packet.body());
                plugin.channels().receiveNetwork(m.channel(),
                        GsonComponentSerializer.gson().deserialize(m.json()));
            }
            case PRIVATE_MESSAGE -> {
                if (!sharePrivate) return;
                // The packet's origin, the sending server's name, is passed along with the decoded
                // body.
                plugin.privateMessages().receiveNetwork(packet.origin(),
                        Bodies.PrivateMessage.decode(packet.body()));
            }
            // Not gated by sharePrivate, so results still arrive after that switch is turned off.
            case PRIVATE_RESULT -> plugin.privateMessages().handleNetworkResult(
                    Bodies.PrivateResult.decode(packet.body()));
            case MUTE_STATE -> {
                if (!shareMute) return;
                Bodies.MuteState m = Bodies.MuteState.decode(packet.body());
                plugin.chatMute().applyNetwork(m.muted(), m.remainingMs(), m.by(), true);
            }
            case BROADCAST -> {
                if (!shareBroadcast) return;
                // Passed to the local broadcast subsystem, not to deliverToAll.
                plugin.broadcasts().broadcast(Bodies.BroadcastMsg.decode(packet.body()).message());
            }
            default -> {
                // HELLO and VERSION_MISMATCH need no handling here
            }
        }
    }

    private void deliverToAll(Component message) {
        // Every online player and the console get the same component.
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(message);
        Bukkit.getConsoleSender().sendMessage(message);
    }
}
