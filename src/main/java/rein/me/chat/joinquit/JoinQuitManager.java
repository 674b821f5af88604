/*
 * Join and leave messages from joinquit.yml. For each kind there is a default message and a set of
 * messages a player may choose, each with an id, a display name, a permission (blank: free for
 * everyone) and a text where <player> is the player's name. A player's choice is stored per kind
 * in the DataStore and checked against its permission again whenever it is used, as ChatManager
 * does with tags, so a choice whose permission was taken away falls back to the default while the
 * stored value stays. The messages are put on the server's join and quit events.
 */
package rein.me.chat.joinquit;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import rein.me.chat.ReinChat;
import rein.me.core.config.ConfigFile;
import rein.me.core.data.DataStore;
import rein.me.core.hook.Placeholders;
import rein.me.core.text.Text;

/** Chosen and default join/leave messages. */
public final class JoinQuitManager implements Listener {

    /** Which event a message belongs to; its lowercase name is the joinquit.yml section. */
    public enum Kind { JOIN, LEAVE }

    /** A message a player may choose. */
    public record Message(String id, String display, String permission, String text) {
    }

    /** One kind's default text and choosable messages, in file order. */
    private record Section(String fallback, Map<String, Message> messages) {
    }

    private final ReinChat plugin;
    private final DataStore store;
    private final ConfigFile file;
    private volatile Map<Kind, Section> sections = Map.of();

    public JoinQuitManager(ReinChat plugin, DataStore store, ConfigFile file) {
        this.plugin = plugin;
        this.store = store;
        this.file = file;
    }

    /** Loads / reloads joinquit.yml; the file itself is re-read by the caller. */
    public void load() {
        Map<Kind, Section> loaded = new EnumMap<>(Kind.class);
        for (Kind kind : Kind.values()) {
            String path = key(kind);
            Map<String, Message> messages = new LinkedHashMap<>();
            ConfigurationSection ms = file.get().getConfigurationSection(path + ".messages");
            if (ms != null) {
                for (String id : ms.getKeys(false)) {
                    ConfigurationSection m = ms.getConfigurationSection(id);
                    if (m == null) {
                        continue;
                    }
                    String key = id.toLowerCase(Locale.ROOT);
                    messages.put(key, new Message(key, m.getString("display", id),
                            m.getString("permission", ""), m.getString("text", "")));
                }
            }
            loaded.put(kind, new Section(file.get().getString(path + ".default", ""), messages));
        }
        sections = loaded;
    }

    private static String key(Kind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    /** The DataStore key of the player's choice of the kind. */
    private static String storeKey(Kind kind) {
        return key(kind) + "-message";
    }

    /** @return the kind's messages in file order */
    public List<Message> messages(Kind kind) {
        return List.copyOf(sections.get(kind).messages().values());
    }

    /** @return the message with the given id, or {@code null} */
    public Message find(Kind kind, String id) {
        return id == null ? null : sections.get(kind).messages().get(id.toLowerCase(Locale.ROOT));
    }

    /** @return whether the player may use the message */
    public boolean canUse(Player player, Message message) {
        return plugin.chat().isAdmin(player) || message.permission().isBlank()
                || player.hasPermission(message.permission());
    }

    /** @return the player's stored choice of the kind, or {@code null} */
    public String selected(Player player, Kind kind) {
        return store.getString(player.getUniqueId(), storeKey(kind), null);
    }

    /** Stores the player's choice, or clears it with {@code null}. */
    public void select(Player player, Kind kind, String idOrNull) {
        if (idOrNull == null) {
            store.remove(player.getUniqueId(), storeKey(kind));
        } else {
            store.set(player.getUniqueId(), storeKey(kind), idOrNull);
        }
    }

    /** Renders a message text for the player. */
    private Component render(Player player, String text) {
        return Text.parse(Placeholders.apply(player, text), Placeholder.unparsed("player", player.getName()));
    }

    /** The player's message of the kind: the choice if still allowed, else the default. */
    private Component message(Player player, Kind kind) {
        Message m = find(kind, selected(player, kind));
        return render(player, m != null && canUse(player, m) ? m.text() : sections.get(kind).fallback());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        event.joinMessage(message(event.getPlayer(), Kind.JOIN));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        event.quitMessage(message(event.getPlayer(), Kind.LEAVE));
    }
}
