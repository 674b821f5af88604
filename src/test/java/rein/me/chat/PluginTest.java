/*
 * The setup the plug-in tests share: a stand-in server in a temporary folder with ReinChat enabled
 * (and the PlaceholderAPI stand-in where a test asks for it), Steve and Alex joined, the server
 * stopped after each test; plus the helpers several tests use.
 */
package rein.me.chat;

import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stub.paper.StubPlayer;
import stub.paper.StubServer;

/** Base of the tests run through the stand-in server; a test that needs another start overrides start(). */
public abstract class PluginTest {

    @TempDir
    protected Path dir;
    protected StubServer server;
    protected ReinChat plugin;
    protected StubPlayer steve;
    protected StubPlayer alex;

    @BeforeEach
    protected void start() throws Exception {
        enable();
        steve = server.join("Steve");
        alex = server.join("Alex");
    }

    @AfterEach
    protected void stop() {
        server.stop();
    }

    /** Whether the PlaceholderAPI stand-in is enabled too. */
    protected boolean withPlaceholderApi() {
        return false;
    }

    /** Starts the server in dir and enables ReinChat (and the PlaceholderAPI stand-in if asked). */
    protected void enable() throws Exception {
        server = StubServer.start(dir);
        Path classes = Path.of("target/classes");
        if (withPlaceholderApi()) {
            server.load(classes, Path.of(PlaceholderAPIPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } else {
            server.load(classes);
        }
        plugin = (ReinChat) server.getPluginManager().getPlugin("ReinChat");
    }

    /** The last line p got, or "" if none. */
    protected static String last(StubPlayer p) {
        return p.received().isEmpty() ? "" : p.received().get(p.received().size() - 1);
    }

    /** Replaces text in a file of the data folder and runs /reinchat reload from the console. */
    protected void edit(String file, String from, String to) throws Exception {
        Path path = dir.resolve("plugins/ReinChat").resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
        server.dispatchCommand(server.getConsoleSender(), "reinchat reload");
    }
}
