/*
 * Cross-server chat through the stand-in server's plug-in message hooks, no proxy: ReinChat runs
 * with network.enabled true, what it sends is read back from the channel and packets are handed
 * in as the proxy would relay them.
 */
package rein.me.chat.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;
import rein.me.chat.protocol.Bodies;
import rein.me.chat.protocol.Packet;
import rein.me.chat.protocol.PacketType;
import rein.me.chat.protocol.Protocol;

/**
 * Each test writes a config.yml with the network switched on before enabling the plug-in, so it
 * starts in network mode with Steve online. in() wraps a body in a Packet from "lobby" and
 * delivers it on Protocol.CHANNEL, while out() decodes everything the plug-in sent on that channel
 * and keeps one packet type. Most tests first send HELLO_ACK through connect(), then check what
 * goes out and what arrives for local players.
 */
class NetworkTest extends PluginTest {

    /**
     * A remote player who never joins this server.
     */
    static final UUID BOB = UUID.randomUUID();

    /** Network on before enabling; only Steve joins. */
    @Override
    @BeforeEach
    protected void start() throws Exception {
        // The bundled config from target/classes is copied with one replacement; if the old text
        // doesn't match exactly, the network stays off.
        Path data = Files.createDirectories(dir.resolve("plugins/ReinChat"));
        Files.writeString(data.resolve("config.yml"), Files.readString(Path.of("target/classes/config.yml"))
                .replace("network:\n  enabled: false", "network:\n  enabled: true"));
        enable();
        steve = server.join("Steve");
        // After these ticks the first test expects exactly one HELLO sent and no connection yet.
        server.tick(21);
    }

    private void in(PacketType type, byte[] body) {
        // The second field names the sending server; the private-message reply below is addressed
        // back to it. The tick lets the plug-in handle the delivered packet before the test
        // checks.
        server.deliverPluginMessage(Protocol.CHANNEL, new Packet(type, "lobby", "", body).encode());
        server.tick(1);
    }

    private void connect() {
        in(PacketType.HELLO_ACK, new Bodies.MuteState(false, 0, "").encode());
    }

    /**
     * Scans every message sent since the start of the test, so get(0) and get(1) count across the
     * whole test.
     */
    private List<Packet> out(PacketType type) throws IOException {
        List<Packet> found = new ArrayList<>();
        for (byte[] b : server.sentPluginMessages(Protocol.CHANNEL)) {
            Packet p = Packet.decode(b);
            if (p.type() == type) found.add(p);
        }
        return found;
    }

    /**
     * The JSON form the packets carry, as another server would send it.
     */
    private static String json(String mini) {
        return GsonComponentSerializer.gson().serialize(MiniMessage.miniMessage().deserialize(mini));
    }

    @Test
    void helloAckConnectsAndAdoptsTheCarriedMute() throws IOException {
        assertEquals(1, out(PacketType.HELLO).size());
        assertFalse(plugin.network().isConnected());
        // A connecting HELLO_ACK carrying an active mute (60 s, by Admin) both connects and mutes
        // chat here, so Steve's line is not forwarded.
        in(PacketType.HELLO_ACK, new Bodies.MuteState(true, 60_000, "Admin").encode());
        assertTrue(plugin.network().isConnected());
        assertTrue(plugin.chatMute().isMuted());
        steve.chat("hello");
        assertTrue(out(PacketType.PUBLIC_CHAT).isEmpty());
    }

    @Test
    void publicChatGoesOutRenderedAndComesInAsSent() throws IOException {
        connect();
        steve.chat("hello");
        Bodies.PublicChat sent = Bodies.PublicChat.decode(out(PacketType.PUBLIC_CHAT).get(0).body());
        assertEquals("Steve", sent.senderName());
        // Decoding the sent JSON gives back exactly the line Steve saw locally.
        assertEquals(last(steve), MiniMessage.miniMessage().serialize(GsonComponentSerializer.gson().deserialize(sent.json())));

        in(PacketType.PUBLIC_CHAT, new Bodies.PublicChat(BOB, "Bob", json("<aqua>Bob: hi")).encode());
        assertEquals("<aqua>Bob: hi", last(steve));
        assertTrue(server.console().contains("<aqua>Bob: hi"));
    }

    @Test
    void channelLinesGoOutAndReachOnlyReaders() throws IOException {
        connect();
        alex = server.join("Alex");
        // Only the permission holder can send on staff and read incoming staff lines; Alex lacks
        // it, and a line for an unknown channel reaches nobody.
        server.perm(steve, "reinchat.channel.staff", true);
        steve.chat("/staff hi all");
        Bodies.ChannelChat sent = Bodies.ChannelChat.decode(out(PacketType.CHANNEL_CHAT).get(0).body());
        assertEquals("staff", sent.channel());
        assertTrue(sent.json().contains("hi all"));

        in(PacketType.CHANNEL_CHAT, new Bodies.ChannelChat("staff", BOB, "Bob", json("<red>Staff Bob: yo")).encode());
        assertEquals("<red>Staff Bob: yo", last(steve));
        assertFalse(alex.received().contains("<red>Staff Bob: yo"));
        in(PacketType.CHANNEL_CHAT, new Bodies.ChannelChat("nowhere", BOB, "Bob", json("lost")).encode());
        assertFalse(steve.received().contains("lost"));
    }

    @Test
    void privateMessagesAreDeliveredOrNotFoundAndAnswered() throws IOException {
        connect();
        in(PacketType.PRIVATE_MESSAGE, new Bodies.PrivateMessage(BOB, "Bob", "Steve", "psst").encode());
        assertTrue(last(steve).contains("Bob") && last(steve).contains("psst"), last(steve));
        Packet answer = out(PacketType.PRIVATE_RESULT).get(0);
        Bodies.PrivateResult result = Bodies.PrivateResult.decode(answer.body());
        assertEquals("lobby", answer.dest());
        assertEquals(Bodies.PrivateResult.Status.DELIVERED, result.status());
        // The result carries Bob's id so his server can match it to the sender.
        assertEquals(BOB, result.sender());

        // Bob is not on this server, so /r goes out as a PRIVATE_MESSAGE naming him as target.
        steve.chat("/r back");
        Bodies.PrivateMessage reply = Bodies.PrivateMessage.decode(out(PacketType.PRIVATE_MESSAGE).get(0).body());
        assertEquals("Bob", reply.target());
        assertEquals("back", reply.message());

        in(PacketType.PRIVATE_MESSAGE, new Bodies.PrivateMessage(BOB, "Bob", "Nobody", "psst").encode());
        assertEquals(Bodies.PrivateResult.Status.NOT_FOUND,
                Bodies.PrivateResult.decode(out(PacketType.PRIVATE_RESULT).get(1).body()).status());
    }

    @Test
    void badPacketsAreLoggedAndDroppedWithoutBreakingLaterOnes() {
        connect();
        byte[] good = new Bodies.PublicChat(BOB, "Bob", json("later")).encode();
        // Cutting three bytes makes the body fail to decode.
        in(PacketType.PUBLIC_CHAT, Arrays.copyOf(good, good.length - 3));
        byte[] forged = good.clone();
        forged[16] = 0x7f; // the name's length becomes about two billion
        in(PacketType.PUBLIC_CHAT, forged);
        // Each bad body gives its own log line, and the receiver keeps running.
        assertEquals(2, server.logs().stream().filter(l -> l.contains("Bad network packet PUBLIC_CHAT")).count(),
                server.logs().toString());

        byte[] otherVersion = new Packet(PacketType.PUBLIC_CHAT, "lobby", "", good).encode();
        // With the first byte changed, the packet no longer matches this protocol; two such
        // deliveries still log the mismatch once.
        otherVersion[0] = 2;
        server.deliverPluginMessage(Protocol.CHANNEL, otherVersion);
        server.deliverPluginMessage(Protocol.CHANNEL, otherVersion);
        server.tick(1);
        assertEquals(1, server.logs().stream().filter(l -> l.contains("protocol mismatch")).count());

        in(PacketType.PUBLIC_CHAT, good);
        // A valid packet after all the bad ones is still delivered.
        assertEquals("later", last(steve));
    }
}
