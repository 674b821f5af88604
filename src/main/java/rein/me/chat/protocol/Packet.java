/*
 * Puts a header of protocol version, type id, origin and destination in front of an opaque body,
 * and converts between this record and the bytes sent on the plugin channel. decode() checks the
 * version and type before anything else, so only a header this build understands yields a Packet.
 */
package rein.me.chat.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A network packet exchanged between the ReinChat plugins on different servers.
 *
 * <p>Layout:</p>
 * <pre>
 *   version   unsigned byte
 *   type      unsigned byte
 *   origin    UTF  (length-prefixed), server name of the sender
 *   dest      UTF  (length-prefixed)
 *   body      type-specific bytes
 * </pre>
 *
 * <p>The body is opaque bytes and is not interpreted here; see {@link Bodies}.</p>
 */
public record Packet(PacketType type, String origin, String dest, byte[] body) {

    public Packet {
        // Nulls become empty values, so encode() never writes a null string or body.
        origin = origin == null ? "" : origin;
        dest = dest == null ? "" : dest;
        body = body == null ? new byte[0] : body;
    }

    /** Serialises this packet to the wire form, ready to hand to Bukkit. */
    public byte[] encode() {
        return Wire.build(out -> {
            out.writeByte(Protocol.VERSION);
            out.writeByte(type.id());
            out.writeUTF(origin);
            out.writeUTF(dest);
            // The body is written raw with no length, so it must come last; decode() takes
            // whatever bytes remain.
            out.write(body);
        });
    }

    /**
     * The same packet with a different {@link #origin} and an empty {@link #dest}.
     */
    public Packet from(String realOrigin) {
        // Keeps the type and body, replaces the origin and blanks the destination.
        return new Packet(type, realOrigin, "", body);
    }

    /**
     * Parses a packet received over the channel.
     *
     * @throws ProtocolException if the protocol version does not match or the packet
     *                           type is unknown.
     */
    public static Packet decode(byte[] data) throws IOException {
        DataInputStream in = Wire.in(data);

        // The version is read first, so a mismatch is reported before any other field is
        // interpreted.
        int version = in.readUnsignedByte();
        if (version != Protocol.VERSION) {
            throw new ProtocolException("Protocol version " + version + " does not match " + Protocol.VERSION, version);
        }

        PacketType type = PacketType.of(in.readUnsignedByte());
        if (type == null) throw new ProtocolException("Unknown packet type", version);

        String origin = in.readUTF();
        String dest = in.readUTF();
        // readAllBytes returns an empty array when nothing follows the header.
        return new Packet(type, origin, dest, in.readAllBytes());
    }
}
