/*
 * The byte-level helpers behind Packet and every record of Bodies: build() runs a writer on a
 * DataOutputStream and returns the bytes, in() opens bytes for reading, and strings and UUIDs are
 * written and read in one fixed form. Strings are an int byte count followed by UTF-8; a count that
 * is negative or larger than what is left fails with an IOException before anything is allocated,
 * so a truncated or forged body can never ask for a huge array.
 */
package rein.me.chat.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Encoding helpers shared by {@link Packet} and {@link Bodies}.
 */
public final class Wire {

    /** Writes fields on the stream that {@link #build} hands it. */
    @FunctionalInterface
    public interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private Wire() {}

    /** Runs the writer on an in-memory stream and returns what it wrote. */
    public static byte[] build(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // An in-memory stream only fails when a value cannot be encoded (a header string over
            // 65,535 bytes, say), which is a bug in the sender rather than something to recover.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    public static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        // available() is exact for the byte-array streams in() makes, so the count is checked
        // against what is really there before the array is made.
        if (n < 0 || n > in.available()) throw new IOException("Bad string length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    public static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
