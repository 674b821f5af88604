/*
 * Carries the version byte of a rejected packet for NetworkManager's mismatch warning; being an
 * IOException, it must be caught before IOException.
 */
package rein.me.chat.protocol;

import java.io.IOException;

/**
 * A packet from an incompatible protocol: a different version or an unknown packet
 * type. Kept as its own type so the caller can warn about version skew rather than
 * report corruption.
 */
public final class ProtocolException extends IOException {

    private final int remoteVersion;

    public ProtocolException(String message, int remoteVersion) {
        super(message);
        this.remoteVersion = remoteVersion;
    }

    public int remoteVersion() {
        return remoteVersion;
    }
}
