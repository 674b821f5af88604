/*
 * Stand-in for a server's connection to the network proxy (a Velocity proxy with ReinChat's proxy
 * plug-in): a TCP link to ProxyRelay on this machine. It names the server once, then carries
 * plug-in messages both ways as frames of channel (UTF), length (int) and bytes.
 */
package stub.paper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * The link from one stand-in server to the proxy stand-in. Frames read from the relay are handed
 * to {@link StubServer#deliverPluginMessage}; {@link #send} may be called from any thread.
 */
public final class ProxyLink {

    private final DataOutputStream out;

    private ProxyLink(DataOutputStream out) {
        this.out = out;
    }

    /** Connects to the relay at host:port, names this server and starts reading frames. */
    public static ProxyLink connect(StubServer server, String host, int port, String name) {
        try {
            Socket socket = new Socket(host, port);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(name);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        String channel = in.readUTF();
                        server.deliverPluginMessage(channel, readFrame(in));
                    }
                } catch (IOException e) {
                    // the relay went away: as on a real server, messages just stop arriving
                    System.err.println("[proxy] link closed: " + e);
                }
            }, "proxy-link");
            reader.setDaemon(true);
            reader.start();
            return new ProxyLink(out);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot reach the proxy at " + host + ":" + port, e);
        }
    }

    /** Sends one plug-in message to the relay. */
    public synchronized void send(String channel, byte[] data) {
        try {
            writeFrame(out, channel, data);
        } catch (IOException e) {
            System.err.println("[proxy] send failed: " + e);
        }
    }

    /** Writes one frame: channel, length, bytes; the relay writes its frames the same way. */
    static void writeFrame(DataOutputStream out, String channel, byte[] data) throws IOException {
        out.writeUTF(channel);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Reads the length and bytes of a frame whose channel was just read. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
