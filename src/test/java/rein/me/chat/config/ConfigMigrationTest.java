/*
 * The config migration job through onEnable: an older messages.yml in the data folder is backed
 * up, upgraded by its v1 step, merged with the bundled keys and stamped with the new version.
 */
package rein.me.chat.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rein.me.chat.ReinChat;
import stub.paper.StubServer;

/** Enables the plug-in over a version 1 messages.yml and reads back what the migrator left. */
final class ConfigMigrationTest {

    private static final String OLD = """
            config-version: 1
            prefix: "<gray>[Mine] "
            no-permission: "<red>Nope."
            admin-help:
              - "head"
              - "/reinchat reload"
              - "foot"
            """;

    @Test
    void olderMessagesFileIsBackedUpAndUpgraded(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/ReinChat");
        Files.createDirectories(data);
        Files.writeString(data.resolve("messages.yml"), OLD);

        Path classes = Path.of(ReinChat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StubServer server = StubServer.start(dir);
        try {
            server.load(classes);
        } finally {
            server.stop();
        }

        YamlConfiguration m = YamlConfiguration.loadConfiguration(data.resolve("messages.yml").toFile());
        assertEquals(2, m.getInt("config-version"));
        assertEquals("<gray>[Mine] ", m.getString("prefix"));
        assertEquals("<red>Nope.", m.getString("no-permission"));
        List<String> help = m.getStringList("admin-help");
        assertEquals(List.of("head", "/reinchat reload"), help.subList(0, 2));
        assertEquals("foot", help.get(help.size() - 1));
        List<String> added = help.subList(2, help.size() - 1);
        assertEquals(4, added.size());
        String[] order = {"/chatoffenses", "/mutechat", "/clearchat", "/chatgames"};
        for (int i = 0; i < order.length; i++) {
            assertTrue(added.get(i).contains(order[i]), added.toString());
        }

        // A key the old file lacked comes in with the bundled value.
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(classes.resolve("messages.yml").toFile());
        assertEquals(bundled.getString("msg-self"), m.getString("msg-self"));
        assertEquals(bundled.getString("mutechat.blocked"), m.getString("mutechat.blocked"));

        try (Stream<Path> files = Files.walk(data.resolve("backups"))) {
            List<Path> backups = files.filter(p -> p.getFileName().toString().equals("messages.yml")).toList();
            assertEquals(1, backups.size());
            assertEquals(OLD, Files.readString(backups.get(0)));
        }
    }
}
