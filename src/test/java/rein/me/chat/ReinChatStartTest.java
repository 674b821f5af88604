/*
 * The start job: ReinChat enables on the stand-in server, writes its default files, binds every
 * command of its plugin.yml, logs the banner, and disables cleanly.
 */
package rein.me.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.paper.StubServer;

/** Enables and disables the plug-in once and reads back what it left. */
final class ReinChatStartTest {

    /**
     * Runs one enable-and-disable cycle on a server of its own, without the shared PluginTest
     * setup, so the whole life of the plug-in is checked in a single test.
     */
    @Test
    void enablesWithDefaultsCommandsAndBannerThenDisables(@TempDir Path dir) throws Exception {
        // The code source location of ReinChat is the compiled classes folder. The same path is
        // both the plug-in that gets loaded and the folder whose plugin.yml is read further down.
        Path classes = Path.of(ReinChat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StubServer server = StubServer.start(dir);
        server.load(classes);
        Path data = dir.resolve("plugins/ReinChat");
        // Each listed file must be a regular file after enabling, including the files in the
        // channels folder. The file name is the assertion message, so a failure names the missing
        // file.
        for (String file : new String[] {"config.yml", "messages.yml", "filters.yml", "help.yml", "tags.yml",
                "permission-bundles.yml", "chatgames.yml", "joinquit.yml", "broadcasts.yml", "channels/global.yml",
                "channels/staff.yml", "channels/builder.yml", "channels/developer.yml"}) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(classes.resolve("plugin.yml").toFile());
        // getKeys(false) gives only the top-level command names, not their nested options. Each
        // one must resolve to a command with an executor, so a command declared in plugin.yml but
        // never bound fails here.
        for (String name : yml.getConfigurationSection("commands").getKeys(false)) {
            PluginCommand command = server.getPluginCommand(name);
            assertNotNull(command, name);
            assertNotNull(command.getExecutor(), name);
        }
        // The banner is logged during enable; the whole log is the failure message, so a missing
        // banner shows what was logged instead.
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("ReinChat v1.0.0")), server.logs().toString());
        assertTrue(server.logs().stream().anyMatch(l -> l.contains("Status: Enabled")));

        // One public line from a joined player must reach the console with both the name and the
        // text.
        server.join("Steve").chat("hello");
        assertTrue(server.console().stream().anyMatch(l -> l.contains("Steve") && l.contains("hello")), server.console().toString());
        server.stop();
        assertFalse(server.getPluginManager().getPlugin("ReinChat").isEnabled());
        // After stop, no log line may be SEVERE or mention an exception. This covers errors thrown
        // while disabling as well as any thrown earlier.
        assertFalse(server.logs().stream().anyMatch(l -> l.startsWith("[SEVERE]") || l.contains("Exception")),
                server.logs().toString());
    }
}
