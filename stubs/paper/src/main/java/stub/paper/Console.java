/*
 * Stand-in for running a Paper server: a console server that loads plug-in jars, ticks 20 times a
 * second and takes input lines that make players join, chat, click and so on, printing everything
 * each player and the console receives.
 */
package stub.paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code java -jar paper-1.0-server.jar [--dir DIR] [--proxy HOST:PORT] [--name NAME] PLUGIN.jar...}
 * then input lines: {@code join NAME}, {@code quit NAME}, {@code op NAME}, {@code perm NAME NODE [true|false]},
 * {@code chat NAME TEXT} (text or /command), {@code move NAME}, {@code give NAME MATERIAL [AMOUNT]},
 * {@code click NAME SLOT}, {@code close NAME}, {@code tab NAME TEXT}, {@code /COMMAND} (as the console),
 * {@code wait SECONDS}, {@code stop} (also at the end of input). Output lines are {@code [NAME] <MiniMessage>}.
 */
public final class Console {

    private static volatile boolean stopping;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(".");
        String proxy = null;
        String name = null;
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--proxy" -> proxy = args[++i];
                case "--name" -> name = args[++i];
                default -> jars.add(Path.of(args[i]));
            }
        }
        if (name != null) System.setProperty("reincore.server-name", name);

        Path root = dir;
        String link = proxy;
        String serverName = name == null ? "server" : name;
        CompletableFuture<StubServer> started = new CompletableFuture<>();
        Thread main = new Thread(() -> {
            StubServer server;
            try {
                server = StubServer.start(root);
                server.setEcho(System.out);
                if (link != null) {
                    int colon = link.lastIndexOf(':');
                    server.setProxyLink(ProxyLink.connect(server, link.substring(0, colon),
                            Integer.parseInt(link.substring(colon + 1)), serverName));
                }
                server.load(jars.toArray(new Path[0]));
            } catch (Throwable e) {
                started.completeExceptionally(e);
                return;
            }
            started.complete(server);
            long next = System.nanoTime();
            while (!stopping) {
                server.tick(1);
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
            server.stop();
        }, "Server thread");
        main.start();
        StubServer server = started.get();
        System.out.println("Ready. Type join NAME, chat NAME TEXT, /COMMAND, stop ...");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // trailing spaces stay: "tab NAME /cmd " completes the next argument
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            try {
                handle(server, line);
            } catch (ExecutionException e) {
                System.out.println("! " + line + ": " + e.getCause());
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
        }
        stopping = true;
        main.join();
        System.exit(0);
    }

    private static void handle(StubServer server, String line) throws Exception {
        String[] w = line.split(" ", 3);
        if (line.startsWith("/")) {
            onMain(server, () -> server.dispatchCommand(server.getConsoleSender(), line.substring(1)));
            return;
        }
        if (w[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            return;
        }
        if (w.length < 2) {
            System.out.println("! unknown input: " + line);
            return;
        }
        if (w[0].equals("chat") && w.length == 3 && !w[2].startsWith("/")) {
            // a client's chat arrives off the main thread
            online(server, w[1]).chat(w[2]);
            return;
        }
        onMain(server, () -> {
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "op" -> server.getOfflinePlayer(w[1]).setOp(true);
                case "perm" -> {
                    String[] p = line.split(" ");
                    server.perm((Player) server.getOfflinePlayer(p[1]), p[2], p.length < 4 || Boolean.parseBoolean(p[3]));
                }
                case "chat" -> online(server, w[1]).chat(w.length == 3 ? w[2] : "");
                case "move" -> server.move(online(server, w[1]));
                case "give" -> {
                    String[] p = line.split(" ");
                    Material m = Material.matchMaterial(p[2]);
                    if (m == null) throw new IllegalArgumentException("unknown material " + p[2]);
                    online(server, p[1]).getInventory().addItem(new ItemStack(m, p.length > 3 ? Integer.parseInt(p[3]) : 1));
                }
                case "click" -> {
                    boolean cancelled = server.click(online(server, w[1]), Integer.parseInt(w[2].trim())).isCancelled();
                    System.out.println("[" + w[1] + "] clicked " + w[2].trim() + (cancelled ? " (cancelled)" : ""));
                }
                case "close" -> online(server, w[1]).closeInventory();
                case "tab" -> {
                    String text = w.length == 3 ? w[2] : "";
                    System.out.println("[" + w[1] + "] tab " + server.tabComplete(online(server, w[1]),
                            text.startsWith("/") ? text.substring(1) : text));
                }
                default -> System.out.println("! unknown input: " + line);
            }
            return null;
        });
    }

    private static StubPlayer online(StubServer server, String name) {
        StubPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Runs the work on the main thread and waits for it. */
    private static void onMain(StubServer server, java.util.concurrent.Callable<?> work) throws Exception {
        server.getScheduler().callSyncMethod(null, work).get();
    }
}
