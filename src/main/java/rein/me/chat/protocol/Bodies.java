/*
 * Defines the payload record for each packet kind that carries data. Each record's encode() writes
 * its fields through Wire.build, and its static decode() reads them back in exactly that order.
 * Bodies carry no field tags, so writer and reader must agree on order and types: changing one
 * method but not the other misreads every later field. Decode failures surface as IOException,
 * which NetworkManager logs as a bad packet.
 */
package rein.me.chat.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Typed bodies for the packet kinds that carry something. Each body is written and
 * read in the same field order.
 */
public final class Bodies {

    /**
     * Only a holder for the nested records; never instantiated.
     */
    private Bodies() {}

    /**
     * Public chat. {@code json} is the line the sending server rendered, component
     * and all, serialised once with GSON; every other server deserialises it and
     * delivers the same thing.
     */
    public record PublicChat(UUID sender, String senderName, String json) {
        public byte[] encode() {
            return Wire.build(o -> {
                Wire.writeUuid(o, sender);
                Wire.writeString(o, senderName);
                Wire.writeString(o, json);
            });
        }

        public static PublicChat decode(byte[] data) throws IOException {
            DataInputStream in = Wire.in(data);
            // Java evaluates arguments left to right, which is why reading inside the constructor
            // call follows the wire order.
            return new PublicChat(Wire.readUuid(in), Wire.readString(in), Wire.readString(in));
        }
    }

    /**
     * A channel message. {@code json} is the rendered line, serialised with GSON.
     */
    public record ChannelChat(String channel, UUID sender, String senderName, String json) {
        public byte[] encode() {
            return Wire.build(o -> {
                Wire.writeString(o, channel);
                Wire.writeUuid(o, sender);
                Wire.writeString(o, senderName);
                Wire.writeString(o, json);
            });
        }

        public static ChannelChat decode(byte[] data) throws IOException {
            DataInputStream in = Wire.in(data);
            // The channel id comes first here, before the sender fields, which is the order
            // encode() writes.
            return new ChannelChat(Wire.readString(in), Wire.readUuid(in),
                    Wire.readString(in), Wire.readString(in));
        }
    }

    /** A private message travelling to wherever {@code target} might be. */
    public record PrivateMessage(UUID sender, String senderName, String target, String message) {
        public byte[] encode() {
            return Wire.build(o -> {
                Wire.writeUuid(o, sender);
                Wire.writeString(o, senderName);
                Wire.writeString(o, target);
                Wire.writeString(o, message);
            });
        }

        public static PrivateMessage decode(byte[] data) throws IOException {
            DataInputStream in = Wire.in(data);
            return new PrivateMessage(Wire.readUuid(in), Wire.readString(in),
                    Wire.readString(in), Wire.readString(in));
        }
    }

    /**
     * The outcome of a private message, sent back to the sender's server.
     */
    public record PrivateResult(UUID sender, UUID targetId, String target, Status status, String message) {

        public enum Status {
            DELIVERED,
            NOT_FOUND,
            IGNORED;

            /**
             * The ordinal is the wire form, so reordering or inserting constants changes meaning;
             * e.g. 3 with three constants throws IOException.
             */
            static Status of(int ordinal) throws IOException {
                Status[] all = values();
                if (ordinal < 0 || ordinal >= all.length) throw new IOException("Bad status " + ordinal);
                return all[ordinal];
            }
        }

        public byte[] encode() {
            return Wire.build(o -> {
                Wire.writeUuid(o, sender);
                Wire.writeUuid(o, targetId);
                Wire.writeString(o, target);
                // Written as one byte and read back unsigned, which holds while there are fewer
                // than 256 statuses.
                o.writeByte(status.ordinal());
                Wire.writeString(o, message);
            });
        }

        public static PrivateResult decode(byte[] data) throws IOException {
            DataInputStream in = Wire.in(data);
            return new PrivateResult(Wire.readUuid(in), Wire.readUuid(in), Wire.readString(in),
                    Status.of(in.readUnsignedByte()), Wire.readString(in));
        }
    }

    /**
     * Chat-mute state. {@code remainingMs} is a duration rather than a deadline.
     */
    public record MuteState(boolean muted, long remainingMs, String by) {
        public byte[] encode() {
            return Wire.build(o -> {
                // Fixed-size fields: one byte for the flag, eight for the duration.
                o.writeBoolean(muted);
                o.writeLong(remainingMs);
                Wire.writeString(o, by);
            });
        }

        public static MuteState decode(byte[] data) throws IOException {
            DataInputStream in = Wire.in(data);
            // readBoolean and readLong throw EOFException when the bytes run short.
            return new MuteState(in.readBoolean(), in.readLong(), Wire.readString(in));
        }
    }

    /** A broadcast message, shown on every server. */
    public record BroadcastMsg(String message) {
        public byte[] encode() {
            return Wire.build(o -> Wire.writeString(o, message));
        }

        public static BroadcastMsg decode(byte[] data) throws IOException {
            return new BroadcastMsg(Wire.readString(Wire.in(data)));
        }
    }
}
