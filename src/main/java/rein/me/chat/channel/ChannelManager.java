package rein.me.chat.channel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import rein.me.chat.ChatManager;
import rein.me.chat.ReinChat;
import rein.me.chat.filter.ChatFilter;
import rein.me.core.ReinCore;
import rein.me.core.hook.Placeholders;
import rein.me.core.text.Text;

/**
 * Chat channels: exclusive chat modes. Each channel is a YAML file in
 * {@code channels/} with its own command (also /<command> [msg] for
 * one-off messages, with aliases). In a channel, everything is routed to it;
 * /global returns to global chat. "global.yml" is special: it redefines
 * the chat itself (permission, filters, custom command) while keeping
 * the /global return command.
 */
public final class ChannelManager {

    // logToConsole/socialSpyDetect: see fields in load().
    // Format: <channel> and <prefix> from ChatManager are available.
    public record Channel(String id, String displayName, String command, List<String> aliases,
                          String permission, String readPermission, String format, String sound,
                          boolean applyFilters, boolean logToConsole, boolean socialSpyDetect) {}

    /** Global chat. Optional permission = it is not public (nor the /global return). */
    public record Global(String displayName, String permission, boolean applyFilters) {}

    private static final Global DEFAULT_GLOBAL = new Global("<green>Global", "", true);

    private final ReinChat plugin;
    /**
     * Player UUID to lowercase channel id; no entry means global chat.
     */
    private final Map<UUID, String> active = new ConcurrentHashMap<>();
    /**
     * One-shot marks for a public message inside a channel: skip the channel handling
     * when the player.chat() that we ourselves send reaches the listener again.
     */
    private final Set<UUID> publicOnce = ConcurrentHashMap.newKeySet();
    /**
     * Every command this manager registered, needed to undo them on reload.
     */
    private final List<Command> registered = new ArrayList<>();
    /** Keys lowercase (lookups by channel id). */
    private volatile Map<String, Channel> channels = Map.of();
    private volatile Global global = DEFAULT_GLOBAL;

    public ChannelManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    public Global global() {
        return global;
    }

    /** (Re)loads channels and re-registers their commands. */
    public void load() {
        // Commands from the previous load are dropped first so reloads neither duplicate nor keep
        // removed commands.
        unregisterAll();
        // Reset before the loop so that deleting global.yml reverts to the public default on
        // reload.
        global = DEFAULT_GLOBAL; // re-read from global.yml if present

        File dir = new File(plugin.getDataFolder(), "channels");
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        Map<String, Channel> loaded = new LinkedHashMap<>();
        Set<String> labels = new HashSet<>(); // commands/aliases already in use
        CommandMap map = Bukkit.getCommandMap();

        if (files != null) {
            // Sorting fixes which file wins when commands or aliases collide.
            Arrays.sort(files); // deterministic order when commands conflict
            for (File f : files) {
                // Drops the 4-character ".yml" suffix the filter guarantees in any case, e.g.
                // "Staff.YML" becomes "staff".
                String id = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
                // global.yml is special: the chat itself, not a channel.
                if (id.equals("global")) {
                    // global.yml is read through plugin.globalConfig(), not from f, but shares the
                    // labels set, so its command competes with channels in file-name order.
                    loadGlobal(plugin.globalConfig(), labels, map);
                    continue;
                }
                YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                if (!y.getBoolean("enabled", true)) {
                    continue;
                }

                // The command defaults to the channel id; a value like "/Staff" is normalised to
                // "staff".
                String command = clean(y.getString("command", id));
                if (command.isEmpty()) {
                    plugin.getLogger().warning("Channel '" + id + "': invalid or empty 'command', skipped.");
                    continue;
                }
                // The command label is reserved before reading aliases, so a channel cannot list
                // its own command as an alias. The earlier file in sorted order keeps a contested
                // label.
                if (!labels.add(command)) {
                    plugin.getLogger().warning("Channel '" + id + "': command /" + command
                            + " is already used by another channel, skipped.");
                    continue;
                }
                List<String> aliases = readAliases(y, id, labels);

                // The read permission defaults to the talk permission.
                String permission = y.getString("permission", "reinchat.channel." + id);
                Channel ch = new Channel(id,
                        y.getString("display-name", id),
                        command, List.copyOf(aliases),
                        permission,
                        y.getString("read-permission", permission),
                        y.getString("format", "<gray>[<channel>] <name> <dark_gray>» <white><message>"),
                        y.getString("sound", ""),
                        y.getBoolean("apply-filters", true),
                        y.getBoolean("log-to-console", true),
                        y.getBoolean("socialspy-detect", true));
                loaded.put(id, ch);
                register(map, new ChannelCommand(this, ch), command, id);
            }
        }

        // The whole map is swapped in one write to the volatile field, so readers see either the
        // old or the new set.
        channels = Collections.unmodifiableMap(loaded);
        // Keys are channel ids, so players whose channel vanished in this reload fall back to
        // global.
        active.values().removeIf(c -> !channels.containsKey(c)); // drop orphan references on reload

        // Refresh the command lists so tab completion shows the new commands
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Resends the command tree so tab completion reflects added or removed commands.
            p.updateCommands();
        }
        plugin.getLogger().info("Loaded " + loaded.size() + " chat channel(s) + global.");
    }

    /** Global chat from global.yml: parameters plus the return command. */
    private void loadGlobal(YamlConfiguration y, Set<String> labels, CommandMap map) {
        global = new Global(y.getString("display-name", DEFAULT_GLOBAL.displayName()),
                y.getString("talk-permission", ""),
                y.getBoolean("apply-filters", true));

        String command = clean(y.getString("command", "global"));
        if (command.isEmpty()) {
            return;
        }
        if (!labels.add(command)) {
            plugin.getLogger().warning("global: command /" + command
                    + " is already used by another channel, no command registered.");
            return;
        }
        register(map, new GlobalCommand(this, command, readAliases(y, "global", labels)), command, "global");
    }

    /** Reads a channel's/global's aliases, cleaning them and skipping existing labels. */
    private List<String> readAliases(YamlConfiguration y, String id, Set<String> labels) {
        List<String> aliases = new ArrayList<>();
        for (String raw : y.getStringList("aliases")) {
            String alias = clean(raw);
            if (alias.isEmpty()) {
                continue;
            }
            if (labels.add(alias)) {
                aliases.add(alias);
            } else {
                plugin.getLogger().warning("Channel '" + id + "': alias /" + alias + " already used, ignored.");
            }
        }
        return aliases;
    }

    private void register(CommandMap map, Command cmd, String label, String id) {
        // "reinchat" is the fallback prefix: /reinchat:<label> stays usable
        if (!map.register("reinchat", cmd)) {
            // the short /<label> belongs to another plugin; tell the admin about the prefixed form
            plugin.getLogger().warning("/" + label + " is taken by another plugin; use /reinchat:"
                    + label + " for channel '" + id + "'.");
        }
        // Tracked even when the plain label was taken, so unregisterAll also removes the prefixed
        // registration.
        registered.add(cmd);
    }

    public void unregisterAll() {
        if (registered.isEmpty()) {
            return;
        }
        CommandMap map = Bukkit.getCommandMap();
        Map<String, Command> known = map.getKnownCommands();
        for (Command c : registered) {
            c.unregister(map);
            // Removes every key still pointing at this exact instance, including the "reinchat:"
            // prefixed label and aliases that unregister() may leave behind.
            known.values().removeIf(v -> v == c); // deep cleanup in case of alias conflicts
        }
        registered.clear();
    }

    private static String clean(String s) {
        if (s == null) {
            return "";
        }
        String c = s.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        // Null, or anything with an inner space, yields "", which callers treat as invalid. Only
        // one leading slash is stripped: "/SC" becomes "sc", "//sc" becomes "/sc".
        return c.contains(" ") ? "" : c;
    }

    /**
     * Channel the player is talking in (null = global), validating that they still have permission:
     * losing the permission kicks them back to global (message 'channel-lost-access').
     */
    public Channel active(Player p) {
        String id = active.get(p.getUniqueId());
        if (id == null) {
            return null;
        }
        Channel ch = channels.get(id);
        // A channel removed by a reload drops the player to global silently; only a lost
        // permission is reported.
        if (ch == null || !p.hasPermission(ch.permission())) {
            active.remove(p.getUniqueId());
            if (ch != null) {
                p.sendMessage(plugin.msg(p, "channel-lost-access"));
            }
            return null;
        }
        return ch;
    }

    /** Toggles the player into/out of the channel with message. */
    public void toggle(Player p, Channel ch) {
        UUID id = p.getUniqueId();
        // Running the active channel's command leaves it; any other channel replaces the current
        // one, since a player has at most one.
        if (ch.id().equals(active.get(id))) {
            active.remove(id);
            p.sendMessage(plugin.msg(p, "channel-left",
                    Placeholder.component("channel", Text.parse(ch.displayName()))));
        } else {
            active.put(id, ch.id());
            p.sendMessage(plugin.msg(p, "channel-joined",
                    Placeholder.component("channel", Text.parse(ch.displayName()))));
        }
    }

    /** Clears the channel/delivery state of a player who leaves. */
    public void forget(UUID id) {
        // Clears any pending public mark too, so it cannot apply after a rejoin.
        active.remove(id);
        publicOnce.remove(id);
    }

    /** Sends the player back to global from the channel. */
    void backToGlobal(Player p) {
        Component name = Text.parse(global.displayName());
        // remove returns the previous channel id, or null if the player was already in global.
        if (active.remove(p.getUniqueId()) != null) {
            p.sendMessage(plugin.msg(p, "global-back",
                    Placeholder.component("channel", name)));
        } else {
            p.sendMessage(plugin.msg(p, "global-already",
                    Placeholder.component("channel", name)));
        }
    }

    /** /<global-command> <msg>: public message using the actual server chat. */
    void sendPublic(Player p, String message) {
        // A "/..." message would run as a command through chat(), so it is rejected.
        if (message.startsWith("/")) {
            p.sendMessage(plugin.msg(p, "global-no-commands"));
            return;
        }
        // Mark it so the chat listener does not route it to the channel. The mark expires
        // after 2 ticks in case the message was cancelled and the mark never consumed.
        publicOnce.add(p.getUniqueId());
        p.chat(message);
        Bukkit.getScheduler().runTaskLater(plugin, () -> publicOnce.remove(p.getUniqueId()), 2L);
    }

    /** Consumes the one-off message mark (used from ChatListener). */
    public boolean consumePublicOnce(UUID id) {
        // true only for the first call after sendPublic, so one mark exempts one message.
        return publicOnce.remove(id);
    }

    /** Sends the message to every player who can read the channel. */
    public void send(Player player, Channel ch, String raw) {
        String text = raw;
        if (ch.applyFilters()) {
            ChatFilter.Result r = plugin.filter().check(player, raw);
            if (r.flagged()) {
                plugin.filter().report(player, r, raw);
                if (r.action() == ChatFilter.Action.BLOCK) {
                    return;
                }
                // The censored text is used both for rendering and for the social spy notice.
                text = r.text(); // censored
            }
        }

        Component message = Text.player(text, plugin.chat().allow(player), null);
        ChatManager.GroupFormat group = plugin.chat().group(player);
        Component rendered = Text.parse(Placeholders.apply(player, ch.format()),
                Placeholder.component("channel", Text.parse(Placeholders.apply(player, ch.displayName()))),
                Placeholder.component("prefix", Text.parse(Placeholders.apply(player, group.prefix()))),
                Placeholder.component("tag", plugin.chat().renderTag(player)),
                Placeholder.component("message", message),
                Placeholder.unparsed("name", player.getName()),
                Placeholder.unparsed("player", player.getName()),
                Placeholder.unparsed("world", player.getWorld().getName()),
                Placeholder.unparsed("server", ReinCore.serverName()));

        List<Player> listeners = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The sender always sees their own message, even without the read permission.
            if (p.equals(player) || p.hasPermission(ch.readPermission())) {
                p.sendMessage(rendered);
                if (!p.equals(player)) {
                    // The sender is left out so only other readers get the sound.
                    listeners.add(p);
                }
            }
        }
        if (ch.logToConsole()) {
            Bukkit.getConsoleSender().sendMessage(rendered);
        }
        plugin.network().sendChannelChat(player, ch.id(), rendered);
        if (ch.socialSpyDetect()) {
            plugin.privateMessages().notifyChannelSocialSpy(player, ch.displayName(), text);
        }

        // No task is scheduled when nobody else received the message. The sound is played on the
        // main server thread.
        if (!ch.sound().isBlank() && !listeners.isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player listener : listeners) {
                    listener.playSound(listener.getLocation(), ch.sound(), 1.0f, 1.0f);
                }
            });
        }
    }

    /**
     * A channel line rendered on another server: shown to this server's readers of the channel
     * and logged as send() does; a channel this server does not have is dropped.
     */
    public void receiveNetwork(String channelId, Component rendered) {
        Channel ch = channels.get(channelId);
        if (ch == null) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(ch.readPermission())) {
                p.sendMessage(rendered);
            }
        }
        if (ch.logToConsole()) {
            Bukkit.getConsoleSender().sendMessage(rendered);
        }
    }

    /**
     * /<channel> [message]: no args toggles the channel; with a message, a one-off
     * to that channel, even if it is not active.
     */
    private static final class ChannelCommand extends Command {

        private final ChannelManager manager;
        private final Channel channel;

        ChannelCommand(ChannelManager manager, Channel channel) {
            super(channel.command(), "Chat in " + channel.id(),
                    "/" + channel.command() + " [message]", channel.aliases());
            this.manager = manager;
            this.channel = channel;
            // Lets the server hide the command from players without access; execute still checks
            // it itself.
            setPermission(channel.permission());
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, String[] args) {
            ReinChat plugin = manager.plugin;
            if (!(sender instanceof Player p)) {
                sender.sendMessage(plugin.msg("players-only"));
                return true;
            }
            if (!p.hasPermission(channel.permission())) {
                p.sendMessage(plugin.msg(p, "no-permission"));
                return true;
            }
            if (args.length == 0) {
                manager.toggle(p, channel);
            } else {
                // Arguments are rejoined with single spaces, so repeated spaces collapse.
                manager.send(p, channel, String.join(" ", args));
            }
            return true;
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
                                                 String[] args) {
            return List.of(); // no player list for a channel message
        }
    }

    /**
     * global.yml command (per config): with args sends a public message, without
     * args returns to global chat.
     */
    private static final class GlobalCommand extends Command {

        private final ChannelManager manager;

        GlobalCommand(ChannelManager manager, String command, List<String> aliases) {
            super(command, "Chat publicly", "/" + command + " [message]", aliases);
            this.manager = manager;
            // Reads manager.global at construction, so loadGlobal must assign global before
            // building this command; an empty permission leaves the command open to everyone.
            String perm = manager.global.permission();
            if (!perm.isBlank()) {
                setPermission(perm);
            }
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String label, String[] args) {
            ReinChat plugin = manager.plugin;
            if (!(sender instanceof Player p)) {
                sender.sendMessage(plugin.msg("players-only"));
                return true;
            }
            // Read at execution time, so a reloaded global permission applies without rebuilding
            // the command.
            String perm = manager.global.permission();
            if (!perm.isBlank() && !p.hasPermission(perm)) {
                p.sendMessage(plugin.msg(p, "no-permission"));
                return true;
            }
            if (args.length == 0) {
                manager.backToGlobal(p);
            } else {
                manager.sendPublic(p, String.join(" ", args));
            }
            return true;
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias,
                                                 String[] args) {
            return List.of();
        }
    }
}
