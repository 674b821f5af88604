/*
 * Bukkit plugin entry point that builds every chat subsystem and shares them through accessor
 * methods. onEnable writes default files, runs config migrations, then creates the config file
 * objects and managers, registers listeners and commands, and schedules background tasks, in that
 * order. Managers that need player data share one DataStore. reload() re-runs migrations and
 * re-reads files before telling managers to load again, and onDisable null-checks each subsystem
 * before stopping it. The msg helpers build Adventure components from messages.yml entries for the
 * rest of the plugin.
 */
package rein.me.chat;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import rein.me.chat.broadcast.BroadcastManager;
import rein.me.chat.channel.ChannelManager;
import rein.me.chat.chatgames.ChatGameManager;
import rein.me.chat.command.AfkManager;
import rein.me.chat.command.JoinQuitCommand;
import rein.me.chat.command.NickManager;
import rein.me.chat.command.ReinChatCommand;
import rein.me.chat.command.StyleCommands;
import rein.me.chat.config.ConfigMigrator;
import rein.me.chat.filter.ChatFilter;
import rein.me.chat.help.HelpManager;
import rein.me.chat.hook.ReinChatExpansion;
import rein.me.chat.joinquit.JoinQuitManager;
import rein.me.chat.joinquit.JoinQuitMenu;
import rein.me.chat.menu.ChatColorMenu;
import rein.me.chat.menu.TagMenu;
import rein.me.chat.messaging.PrivateMessageManager;
import rein.me.chat.mute.ChatMuteManager;
import rein.me.chat.network.NetworkManager;
import rein.me.chat.show.ShowManager;
import rein.me.chat.storage.OffenseStore;
import rein.me.core.config.ConfigFile;
import rein.me.core.data.DataStore;

/** Main plugin class for ReinChat. */
public final class ReinChat extends JavaPlugin {

    /**
     * Shared player data store, passed to the chat, private message, nickname and join/quit
     * managers; flushed every five minutes and shut down on disable.
     */
    private DataStore store;
    private ConfigFile filterFile;
    private ConfigFile messagesFile;
    private ConfigFile globalFile;
    private ConfigFile staffFile;
    private ConfigFile builderFile;
    private ConfigFile developerFile;
    private ConfigFile tagsFile;
    private ConfigFile permissionBundlesFile;
    private ConfigFile helpFile;
    private PrivateMessageManager privateMessages;
    private ChatManager chat;
    private ChatFilter filter;
    private ShowManager show;
    private ChannelManager channels;
    private TagMenu tagMenu;
    private ChatColorMenu colorMenu;
    private BroadcastManager broadcasts;
    private HelpManager help;
    private AfkManager afk;
    private NickManager nick;
    private ConfigMigrator migrator;
    /**
     * Holds null when start() fails, so offenses() can return null and every caller, including the
     * prune task, must check for it.
     */
    private OffenseStore offenses;
    private ChatMuteManager chatMute;
    private NetworkManager network;
    private ConfigFile chatGamesFile;
    private ChatGameManager chatGames;
    private ConfigFile joinQuitFile;
    private JoinQuitManager joinQuit;
    private JoinQuitMenu joinQuitMenu;

    @Override
    public void onEnable() {
        // Default config.yml and the channel files are written and migrated before any ConfigFile
        // below is built, so those objects are created only after migrateAll has run on disk.
        this.saveDefaultConfig();
        this.seedChannels();
        this.migrator = new ConfigMigrator(this);
        // Steps and skip rules must be registered before migrateAll, or this first pass would have
        // nothing to apply.
        this.registerMigrations();
        this.migrator.migrateAll();
        
        this.store = new DataStore(this, "playerdata.yml");
        this.filterFile = new ConfigFile(this, "filters.yml");
        this.messagesFile = new ConfigFile(this, "messages.yml");
        this.globalFile = new ConfigFile(this, "channels/global.yml");
        this.staffFile = new ConfigFile(this, "channels/staff.yml");
        this.builderFile = new ConfigFile(this, "channels/builder.yml");
        this.developerFile = new ConfigFile(this, "channels/developer.yml");
        this.helpFile = new ConfigFile(this, "help.yml");
        this.tagsFile = new ConfigFile(this, "tags.yml");
        this.permissionBundlesFile = new ConfigFile(this, "permission-bundles.yml");
        this.chatGamesFile = new ConfigFile(this, "chatgames.yml");
        this.joinQuitFile = new ConfigFile(this, "joinquit.yml");
        this.chatMute = new ChatMuteManager(this);
        this.offenses = new OffenseStore(this);
        // A failed start leaves offenses disabled for the whole session rather than aborting
        // startup.
        if (!this.offenses.start()) {
            this.offenses = null;
        }
        this.broadcasts = new BroadcastManager(this);
        this.broadcasts.load();
        this.chat = new ChatManager(this, this.store);
        this.filter = new ChatFilter(this, this.filterFile);
        this.show = new ShowManager(this);
        this.channels = new ChannelManager(this);
        this.colorMenu = new ChatColorMenu(this);
        this.tagMenu = new TagMenu(this);
        this.privateMessages = new PrivateMessageManager(this, this.store);
        this.help = new HelpManager(this);
        this.afk = new AfkManager(this);
        this.nick = new NickManager(this, this.store);
        this.network = new NetworkManager(this);
        this.network.start();
        this.chatGames = new ChatGameManager(this, this.chatGamesFile);
        // The game manager is registered as a listener before start() so its events are handled
        // from the first game.
        this.getServer().getPluginManager().registerEvents(this.chatGames, this);
        this.chatGames.start();
        this.joinQuit = new JoinQuitManager(this, this.store, this.joinQuitFile);
        this.joinQuit.load();
        this.joinQuitMenu = new JoinQuitMenu(this, this.joinQuit);
        this.getServer().getPluginManager().registerEvents(this.joinQuit, this);
        this.getServer().getPluginManager().registerEvents(this.joinQuitMenu, this);
        this.getServer().getPluginManager().registerEvents(this.privateMessages, this);
        this.getServer().getPluginManager().registerEvents(this.help, this);
        this.getServer().getPluginManager().registerEvents(this.afk, this);

        // Register the main /help command
        if (this.getCommand("help") != null) {
            // The lambda always returns true, so Bukkit never prints the plugin.yml usage text for
            // /help.
            Objects.requireNonNull(this.getCommand("help")).setExecutor((sender, command, label, args) -> {
                this.help.execute(sender);
                return true;
            });
        } else {
            this.getLogger().severe("The /help command is missing from plugin.yml!");
        }
        this.chat.load();
        // The expansion is registered only when the PlaceholderAPI plugin is present.
        if (this.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ReinChatExpansion(this).register();
        }
        this.filter.load();
        this.show.load();
        this.channels.load();
        this.getServer().getPluginManager().registerEvents(this.tagMenu, this);
        this.getServer().getPluginManager().registerEvents(this.colorMenu, this);
        // This listener is built inline and kept in no field, so no accessor exposes it.
        this.getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        this.getServer().getPluginManager().registerEvents(this.show, this);

        this.bind("reinchat", new ReinChatCommand(this));

        StyleCommands style = new StyleCommands(this);
        // One StyleCommands instance serves both /tag and /chatcolor, so any state it holds is
        // shared by the two commands.
        this.bind("tag", style);
        this.bind("chatcolor", style);

        // Bind private message commands
        rein.me.chat.command.PrivateMessageCommand privateMessageCommand = new rein.me.chat.command.PrivateMessageCommand(this, this.privateMessages);
        // One PrivateMessageCommand instance handles /msg, /r, /reply and /ignore, and they share
        // its state.
        this.bind("msg", privateMessageCommand);
        this.bind("r", privateMessageCommand);
        this.bind("reply", privateMessageCommand);
        this.bind("ignore", privateMessageCommand);
        this.bind("socialspy", new rein.me.chat.command.SocialSpyCommand(this, this.privateMessages));
        this.bind("broadcast", new rein.me.chat.command.BroadcastCommand(this, this.broadcasts));
        this.bind("afk", this.afk);
        this.bind("nick", this.nick);
        this.bind("sudo", new rein.me.chat.command.SudoCommand(this));
        this.bind("chatoffenses", new rein.me.chat.command.ChatOffensesCommand(this));
        this.bind("mutechat", new rein.me.chat.command.MuteChatCommand(this));
        this.bind("clearchat", new rein.me.chat.command.ClearChatCommand(this));
        this.bind("chatgames", new rein.me.chat.command.ChatGameCommand(this));
        this.bind("joinmessage", new JoinQuitCommand(this, JoinQuitManager.Kind.JOIN));
        this.bind("leavemessage", new JoinQuitCommand(this, JoinQuitManager.Kind.LEAVE));

        // Schedule periodic tasks
        this.getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            this.store.flush(this, false);
            this.show.cleanup();
        }, 1200L * 5, 1200L * 5);

        // 20 × 60 × 60 × 24 = 1,728,000 ticks, one day at 20 ticks per second. The first prune
        // runs after 20 × 30 = 600 ticks, about 30 seconds.
        long day = 20L * 60 * 60 * 24;
        this.getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Retention is read on each run, so a reload takes effect without rescheduling. The
            // default is 90, and zero or a negative value skips pruning.
            int days = this.filterFile.get().getInt("offenses.retention-days", 90);
            if (this.offenses != null && days > 0) {
                this.offenses.prune(days);
            }
        }, 20L * 30, day);

        this.logStartup();
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped partway and left later
        // subsystems unset.
        if (this.joinQuitMenu != null) this.joinQuitMenu.closeAll();
        if (this.chatGames != null) this.chatGames.stop();
        if (this.network != null) this.network.stop();
        if (this.offenses != null) this.offenses.shutdown();
        if (this.store != null) this.store.shutdown(this);
        if (this.channels != null) this.channels.unregisterAll();
        if (this.colorMenu != null) {
            // Clears the colour menu's per-player entries for everyone still online at shutdown.
            for (final org.bukkit.entity.Player player : this.getServer().getOnlinePlayers()) {
                this.colorMenu.forget(player.getUniqueId());
            }
        }
        if (this.broadcasts != null) this.broadcasts.stop();
        if (this.afk != null) this.afk.shutdown();
    }

    /**
     * Reuses the migration steps registered in onEnable, and they run before any file is re-read.
     * The data store and offense store are not reloaded. Every field except broadcasts is used
     * without a null check, so reload assumes onEnable completed.
     */
    public void reload() {
        this.migrator.migrateAll();

        this.reloadConfig();
        this.filterFile.reload();
        this.messagesFile.reload();
        this.globalFile.reload();
        this.staffFile.reload();
        this.builderFile.reload();
        this.developerFile.reload();
        this.tagsFile.reload();
        this.permissionBundlesFile.reload();
        if (this.broadcasts != null) this.broadcasts.reload();
        this.helpFile.reload();

        // Managers load only after their files have been re-read. The chat games and join/quit
        // files are reloaded just before their managers for the same reason.
        this.chat.load();
        this.filter.load();
        this.show.load();
        this.channels.load();
        this.chatGamesFile.reload();
        this.chatGames.reload();
        this.joinQuitFile.reload();
        this.joinQuit.load();
        this.network.load();
    }

    public net.kyori.adventure.text.Component msg(String key,
            net.kyori.adventure.text.minimessage.tag.resolver.TagResolver... r) {
        org.bukkit.configuration.file.FileConfiguration m = this.messagesFile.get();
        // The prefix and message text are joined before parsing, so the resolvers apply to both.
        // If a key is absent, such as "no-permission", the text becomes the prefix followed by
        // "<red>Missing message: no-permission". A missing prefix falls back to empty.
        return rein.me.core.text.Text.parse(m.getString("prefix", "") + m.getString(key, "<red>Missing message: " + key), r);
    }

    public net.kyori.adventure.text.Component msg(org.bukkit.entity.Player player, String key,
            net.kyori.adventure.text.minimessage.tag.resolver.TagResolver... r) {
        org.bukkit.configuration.file.FileConfiguration m = this.messagesFile.get();
        // Placeholders are applied to the prefix and the message separately, each against this
        // player, and the results are joined and parsed with the resolvers.
        String prefix = rein.me.core.hook.Placeholders.apply(player, m.getString("prefix", ""));
        String message = rein.me.core.hook.Placeholders.apply(player, m.getString(key, "<red>Missing message: " + key));
        return rein.me.core.text.Text.parse(prefix + message, r);
    }

    public net.kyori.adventure.text.Component msgWithoutPrefix(org.bukkit.entity.Player player, String key,
            net.kyori.adventure.text.minimessage.tag.resolver.TagResolver... r) {
        org.bukkit.configuration.file.FileConfiguration m = this.messagesFile.get();
        // Same lookup and missing-key fallback as the player variant, but no prefix is added.
        String message = rein.me.core.hook.Placeholders.apply(player, m.getString(key, "<red>Missing message: " + key));
        return rein.me.core.text.Text.parse(message, r);
    }

    private void logStartup() {
        String line = "==================================================";
        this.getLogger().info(line);
        this.getLogger().info("  ____       _       ____ _           _   ");
        this.getLogger().info(" |  _ \\ ___ (_)_ __ / ___| |__   __ _| |_ ");
        this.getLogger().info(" | |_) / _ \\| | '_ \\ |   | '_ \\ / _` | __|");
        this.getLogger().info(" |  _ < (_) | | | | | |___| | | | (_| | |_ ");
        this.getLogger().info(" |_| \\_\\___/|_|_| |_|\\____|_| |_|\\__,_|\\__|");
        this.getLogger().info(line);
        this.getLogger().info("  ReinChat v" + this.getDescription().getVersion());
        this.getLogger().info("  Author: " + String.join(", ", this.getDescription().getAuthors()));
        this.getLogger().info("  Status: Enabled");
        // PlaceholderAPI presence is checked again here rather than reusing the check made during
        // enable.
        this.getLogger().info("  PlaceholderAPI: " + (this.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null ? "Hooked" : "Not found"));
        this.getLogger().info("  Chat channels: Loaded");
        this.getLogger().info("  Modules: Chat, Channels, Filters, Tags, Colors,");
        this.getLogger().info("           Private Messages, Broadcasts, AFK, Nicknames");
        this.getLogger().info(line);
    }

    public YamlConfiguration globalConfig() { return this.globalFile.get(); }
    public FileConfiguration tagsConfig() { return this.tagsFile.get(); }
    public FileConfiguration permissionBundlesConfig() { return this.permissionBundlesFile.get(); }
    public NickManager nick() { return this.nick; }
    public ChatManager chat() { return this.chat; }
    public ChatFilter filter() { return this.filter; }
    public HelpManager help() { return this.help; }
    public YamlConfiguration helpConfig() { return this.helpFile.get(); }
    public FileConfiguration getMessagesConfig() { return this.messagesFile.get(); }
    public ShowManager show() { return this.show; }
    public ChannelManager channels() { return this.channels; }
    /**
     * May return null when the offense store failed to start.
     */
    public OffenseStore offenses() { return this.offenses; }
    public ChatMuteManager chatMute() { return this.chatMute; }
    public NetworkManager network() { return this.network; }
    public BroadcastManager broadcasts() { return this.broadcasts; }
    public ChatColorMenu colorMenu() { return this.colorMenu; }
    public PrivateMessageManager privateMessages() { return this.privateMessages; }
    public TagMenu tagMenu() { return this.tagMenu; }

    private void seedChannels() {
        java.io.File dir = new java.io.File(this.getDataFolder(), "channels");
        // Seeding happens only when the channels folder is absent. If the folder exists but one
        // file is missing, that file is not written here.
        if (dir.exists()) return;
        for (String name : java.util.List.of("global", "staff", "developer", "builder")) {
            // Passing false to saveResource leaves any existing file untouched.
            this.saveResource("channels/" + name + ".yml", false);
        }
    }

    private void bind(String name, org.bukkit.command.CommandExecutor handler) {
        org.bukkit.command.PluginCommand cmd = this.getCommand(name);
        // A command missing from plugin.yml is logged and skipped, so startup continues without
        // it.
        if (cmd == null) {
            this.getLogger().warning("Command '" + name + "' is missing from plugin.yml!");
            return;
        }
        cmd.setExecutor(handler);
        // The tab completer is set only when the handler also implements TabCompleter; otherwise
        // Bukkit's default completion stays.
        if (handler instanceof org.bukkit.command.TabCompleter tc) cmd.setTabCompleter(tc);
    }

    public JoinQuitManager joinQuit() { return this.joinQuit; }
    public JoinQuitMenu joinQuitMenu() { return this.joinQuitMenu; }
    public ChatGameManager chatGames() { return this.chatGames; }

    private void registerMigrations() {
        ConfigMigrator m = this.migrator;
        // Each skipMerge call passes a file path followed by the top-level keys listed for it.
        m.skipMerge("config.yml", "chat-colors", "chat-color-icons");
        m.skipMerge("channels/global.yml", "groups");
        m.skipMerge("permission-bundles.yml", "bundles");
        m.skipMerge("filters.yml", "rules");

        // Version 1 of config.yml sets free-colors to an empty list.
        m.register("config.yml", 1, cfg -> cfg.set("free-colors", java.util.List.of()));

        // Version 1 of messages.yml adds the four newer admin commands to admin-help. If that list
        // is empty or absent, the step returns without changing the file.
        m.register("messages.yml", 1, cfg -> {
            java.util.List<String> help = new java.util.ArrayList<>(cfg.getStringList("admin-help"));
            if (help.isEmpty()) return;
            // New lines go before the last existing entry. With three entries, end starts at 2;
            // the first addition goes in at index 2, the old last entry moves to 3, and end
            // becomes 3, so additions keep their listed order and stay ahead of that final entry.
            int end = help.size() - 1;
            String[][] lines = {
                {"/chatoffenses", "<#b00b69>/chatoffenses <player> <dark_gray>» <gray>View a player's filter offenses"},
                {"/mutechat", "<#b00b69>/mutechat [duration] <dark_gray>» <gray>Mute or unmute public chat"},
                {"/clearchat", "<#b00b69>/clearchat <dark_gray>» <gray>Clear public chat for everyone"},
                {"/chatgames", "<#b00b69>/chatgames <start|stop|list> <dark_gray>» <gray>Control chat games"}
            };
            for (String[] line : lines) {
                String key = line[0];
                // A line is added only when no existing entry contains its command text, so a
                // second run, or a list already naming the command, adds no duplicate.
                if (help.stream().noneMatch(s -> s.contains(key))) help.add(end++, line[1]);
            }
            cfg.set("admin-help", help);
        });
    }
}
