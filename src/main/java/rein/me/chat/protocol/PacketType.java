/*
 * Lists the packet kinds with the fixed ids used on the wire, not ordinals; of() searches linearly
 * and returns null for unknown ids.
 */
package rein.me.chat.protocol;

public enum PacketType {

    HELLO(0),
    HELLO_ACK(1),
    PUBLIC_CHAT(2),
    CHANNEL_CHAT(3),
    PRIVATE_MESSAGE(4),
    PRIVATE_RESULT(5),
    MUTE_STATE(6),
    BROADCAST(7),
    VERSION_MISMATCH(8);

    private final int id;

    PacketType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /** Looks a type up by id, or returns {@code null} if it is not one this version knows. */
    public static PacketType of(int id) {
        for (PacketType t : values()) {
            if (t.id == id) return t;
        }
        return null;
    }
}
