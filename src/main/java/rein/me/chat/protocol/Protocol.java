/*
 * Holds the version, channel name and size cap shared by Packet and NetworkManager; CHANNEL is
 * NAMESPACE and NAME joined by a colon.
 */
package rein.me.chat.protocol;

/**
 * Constants for the ReinChat network packet format.
 */
public final class Protocol {

    public static final int VERSION = 1;
    public static final String NAMESPACE = "reinchat";
    public static final String NAME = "main";
    public static final String CHANNEL = "reinchat:main";

    /** Largest encoded packet that is sent; bigger ones are dropped. */
    public static final int MAX_BYTES = 30_000;

    private Protocol() {}
}
