/* Stand-in for the Paper server's console: holds every permission, records what it is sent. */
package stub.paper;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.ConsoleCommandSender;

/** The console; each message it gets is kept (and printed when the server echoes) in MiniMessage form. */
final class StubConsole implements ConsoleCommandSender {

    private final StubServer server;
    private final List<String> received = new ArrayList<>();

    StubConsole(StubServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        String line = MiniMessage.miniMessage().serialize(message);
        synchronized (received) {
            received.add(line);
        }
        server.echo("[CONSOLE] " + line);
    }

    List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
