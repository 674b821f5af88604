/* Stand-in for the Paper API: turns a chat message into what each viewer sees. */
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** Renders a player's chat line for one viewer. */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The server's own format: {@code <name> message}. */
    static ChatRenderer defaultRenderer() {
        return viewerUnaware((source, name, message) ->
                Component.text("<").append(name).append(Component.text("> ")).append(message));
    }

    /** A renderer giving every viewer the same line. */
    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    /** Renders without regard to the viewer. */
    interface ViewerUnaware {

        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
