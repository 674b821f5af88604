/*
 * Handles chat in two passes. At HIGH priority it sends the message to the player's active
 * channel, or checks the global talk permission, the chat mute and the filter. It then builds the
 * whole public line once from the player's group format and installs a renderer that returns that
 * fixed line. At MONITOR priority it renders the line again through whatever renderer is now
 * installed and, when a network manager exists with public chat on, forwards it. On quit,
 * per-player state in the filter, show and channel managers is dropped.
 */
package rein.me.chat;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import rein.me.chat.channel.ChannelManager;
import rein.me.chat.filter.ChatFilter;
import rein.me.chat.network.NetworkManager;
import rein.me.core.ReinCore;
import rein.me.core.hook.Placeholders;
import rein.me.core.text.Text;

/**
 * Renders public chat through the player's group format.
 *
 * <ul>
 *   <li><b>prefix</b> — the group prefix.</li>
 *   <li><b>tag</b> — the player's selected custom tag, with description in a
 *       hover tooltip.</li>
 * </ul>
 */
public final class ChatListener implements Listener {

    private final ReinChat plugin;
    /**
     * @param plugin owning plugin
     */
    public ChatListener(ReinChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs on the async chat thread. A message handled by a channel, the permission check, the
     * mute or the filter returns early, so it never reaches formatting or the MONITOR forwarder,
     * because that handler ignores cancelled events.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // Called first and every time, so a pending one-shot public flag is spent even if the
        // message is later blocked by permission, mute or filter.
        boolean forcePublic = plugin.channels().consumePublicOnce(player.getUniqueId());
        if (!forcePublic) {
            ChannelManager.Channel channel = plugin.channels().active(player);
            if (channel != null) {
                // Channel messages are cancelled here and sent as plain text; the global
                // permission, mute and filter below are not applied on this path.
                event.setCancelled(true);
                plugin.channels().send(player, channel, Text.plain(event.message()));
                return;
            }
        }

        String talkPermission = plugin.channels().global().permission();
        // A blank global permission means anyone may talk publicly.
        if (!talkPermission.isBlank() && !player.hasPermission(talkPermission)) {
            event.setCancelled(true);
            player.sendMessage(plugin.msg(player, "no-permission"));
            return;
        }

        if (plugin.chatMute().isMuted() && !player.hasPermission("reinchat.mutechat.bypass")) {
            event.setCancelled(true);
            plugin.chatMute().sendBlocked(player);
            return;
        }

        FileConfiguration cfg = plugin.getConfig();
        ChatManager chat = plugin.chat();

        // Flattens the client component to plain text; Text.player below adds back only the
        // formatting that allow() grants this player.
        String original = Text.plain(event.message());
        String text = original;

        if (plugin.channels().global().applyFilters()) {
            ChatFilter.Result result = plugin.filter().check(player, original);
            // Flagged messages are always reported, and only BLOCK stops them; other actions let
            // the message through with the filter's returned text.
            if (result.flagged()) {
                plugin.filter().report(player, result, original);
                if (result.action() == ChatFilter.Action.BLOCK) {
                    event.setCancelled(true);
                    return;
                }
            }
            // Reached for unflagged results too, so the filter's returned text always replaces the
            // original when filters apply.
            text = result.text();
        }

        Component message = Text.player(text, chat.allow(player), chat.chatColor(player));
        message = plugin.show().apply(player, message);

        // The hover is built per message, with the time taken when the message is sent; an empty
        // or missing line list leaves the message without a hover.
        if (cfg.getBoolean("hover.message.enabled", true)) {
            TagResolver r = TagResolver.resolver(
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("time", time(cfg)));
            List<Component> lines = cfg.getStringList("hover.message.lines").stream()
                    .map(l -> Text.parse(l, r)).toList();
            if (!lines.isEmpty()) {
                message = message.hoverEvent(HoverEvent.showText(Text.lines(lines)));
            }
        }

        ChatManager.GroupFormat group = chat.group(player);

        // Parsed once and used twice: as the format's prefix placeholder and as the rank
        // placeholder in the name hover.
        Component prefix = Text.parse(group.prefix());
        Component name = nameComponent(player, prefix, cfg);

        // External placeholders expand in the format string before MiniMessage parsing. The
        // message, name, tag and prefix go in as ready components, so tags typed by the player are
        // not parsed as part of the format.
        Component rendered = Text.parse(Placeholders.apply(player, group.format()),
                Placeholder.component("prefix", prefix),
                Placeholder.component("tag", chat.renderTag(player)),
                Placeholder.component("name", name),
                Placeholder.component("message", message),
                Placeholder.component("channel", Text.parse(plugin.channels().global().displayName())),
                Placeholder.unparsed("player", player.getName()),
                Placeholder.unparsed("world", player.getWorld().getName()),
                Placeholder.unparsed("server", ReinCore.serverName()));

        // Ignores source, display name, message and viewer, so every viewer receives the same
        // precomputed component.
        event.renderer(ChatRenderer.viewerUnaware((source, sourceDisplayName, msg) -> rendered));
    }

    /**
     * Runs after every other priority, so it sees the renderer left by other listeners; cancelled
     * events are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChatMonitor(AsyncChatEvent event) {
        NetworkManager net = plugin.network();
        if (net == null || !net.publicChatOn()) {
            return;
        }
        Player player = event.getPlayer();
        // The empty audience stands in for a viewer; the renderer installed at HIGH ignores the
        // viewer, so the result matches what players saw.
        Component finalMessage = event.renderer().render(player, player.displayName(),
                                                     event.message(), Audience.empty());
        net.sendPublicChat(player, finalMessage);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.filter().forget(event.getPlayer().getUniqueId());
        plugin.show().forget(event.getPlayer().getUniqueId());
        plugin.channels().forget(event.getPlayer().getUniqueId());
    }

    /** The interactive nickname component (nick + optional name hover / click). */
    private Component nameComponent(Player player, Component rank, FileConfiguration cfg) {
        // Starts from the nick manager's display name; when the hover is off, no click action is
        // added either.
        Component name = plugin.nick().displayName(player);

        if (!cfg.getBoolean("hover.name.enabled", true)) {
            return name;
        }

        TagResolver r = TagResolver.resolver(
                Placeholder.unparsed("player", player.getName()),
                Placeholder.component("rank", rank),
                Placeholder.unparsed("world", player.getWorld().getName()),
                Placeholder.unparsed("ping", String.valueOf(player.getPing())));

        List<Component> lines = cfg.getStringList("hover.name.lines").stream()
                .map(l -> Text.parse(l, r)).toList();
        if (!lines.isEmpty()) {
            name = name.hoverEvent(HoverEvent.showText(Text.lines(lines)));
        }

        // Only the literal "<player>" is replaced, so the default "/msg <player> " becomes "/msg
        // Steve " for Steve.
        String value = cfg.getString("hover.name.click-value", "/msg <player> ")
                .replace("<player>", player.getName());
        // Matching ignores case; any other value, for example "none", leaves the name without a
        // click action.
        switch (cfg.getString("hover.name.click", "suggest_command").toLowerCase(Locale.ROOT)) {
            case "suggest_command" -> name = name.clickEvent(ClickEvent.suggestCommand(value));
            case "run_command" -> name = name.clickEvent(ClickEvent.runCommand(value));
            default -> {
            }
        }
        return name;
    }

    /** Formats the current time using the configured pattern, with a safe fallback. */
    private static String time(FileConfiguration cfg) {
        // An invalid configured pattern throws IllegalArgumentException from ofPattern, and the
        // built-in "HH:mm:ss" is used instead.
        try {
            return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(cfg.getString("time-format", "HH:mm:ss")));
        } catch (IllegalArgumentException ignored) {
            return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
    }
}
