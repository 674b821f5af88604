/*
 * Stand-in for the network proxy (a Velocity proxy with ReinChat's proxy plug-in): a TCP relay on
 * a loopback port that console servers reach with --proxy and name with --name. It reads only the
 * packet header (version byte, type byte, UTF origin, UTF dest, then the body) and relays:
 * HELLO is answered with HELLO_ACK carrying the server's own name as origin and the network's
 * current MUTE_STATE body; MUTE_STATE is remembered and relayed to every other server; a packet
 * with a dest goes only to that server, any other to every other server; relayed packets carry the
 * sender's name as origin and an empty dest. Frames are channel (UTF), length (int), bytes.
 */
package stub.paper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy stand-in's main: {@code java -cp paper-1.0-server.jar stub.paper.ProxyRelay [--port N]}.
 */
public final class ProxyRelay {

    /** The protocol version the proxy side speaks, written in the HELLO_ACK it makes. */
    private static final int VERSION = 1;
    private static final int HELLO = 0, HELLO_ACK = 1, MUTE_STATE = 6;

    /** Connected servers by name. */
    private static final Map<String, DataOutputStream> servers = new ConcurrentHashMap<>();
    /** Last MUTE_STATE body seen: not muted, 0 ms, by "" until one arrives (as Bodies writes it). */
    private static volatile byte[] mute = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private ProxyRelay() {}

    public static void main(String[] args) throws IOException {
        int port = 25577;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("[proxy] listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                    + ":" + listener.getLocalPort());
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket), "relay").start();
            }
        }
    }

    private static void serve(Socket socket) {
        String name = null;
        DataOutputStream out = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            name = in.readUTF();
            servers.put(name, out);
            System.out.println("[proxy] " + name + " connected");
            while (true) {
                String channel = in.readUTF();
                relay(name, channel, ProxyLink.readFrame(in));
            }
        } catch (IOException e) {
            if (name != null) {
                servers.remove(name, out);
                System.out.println("[proxy] " + name + " disconnected");
            }
        }
    }

    private static void relay(String from, String channel, byte[] frame) {
        int version, type;
        String dest;
        byte[] body;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            version = in.readUnsignedByte();
            type = in.readUnsignedByte();
            in.readUTF();
            dest = in.readUTF();
            body = in.readAllBytes();
        } catch (IOException e) {
            System.out.println("[proxy] bad packet from " + from + ": " + e);
            return;
        }
        if (type == HELLO) {
            write(from, channel, packet(VERSION, HELLO_ACK, from, mute));
            return;
        }
        if (type == MUTE_STATE) mute = body;
        byte[] relayed = packet(version, type, from, body);
        List<String> targets = new ArrayList<>(servers.keySet());
        for (String to : targets) {
            if (dest.isEmpty() ? !to.equals(from) : to.equals(dest)) write(to, channel, relayed);
        }
    }

    private static byte[] packet(int version, int type, String origin, byte[] body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(version);
            out.writeByte(type);
            out.writeUTF(origin);
            out.writeUTF("");
            out.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void write(String to, String channel, byte[] packet) {
        DataOutputStream out = servers.get(to);
        if (out == null) return;
        synchronized (out) {
            try {
                ProxyLink.writeFrame(out, channel, packet);
            } catch (IOException e) {
                System.out.println("[proxy] cannot reach " + to + ": " + e);
            }
        }
    }
}
