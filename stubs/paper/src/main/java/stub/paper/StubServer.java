/*
 * Stand-in for the Paper server: loads plug-ins from their jars or class folders, holds players,
 * commands, permissions, events, chat, the scheduler, scoreboard and plug-in messaging, and offers
 * the in-process API that tests and the console drive it with.
 */
package stub.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server. In-process use (the thread that calls {@link #start} is the main thread):
 * <ul>
 *   <li>{@code StubServer.start(Path dir)} a server rooted at dir (data folders in dir/plugins/NAME/);</li>
 *   <li>{@code load(Path... sources)} loads plug-ins from jars or class folders holding a plugin.yml,
 *       in depend/softdepend order, and enables them; returns the loaded plug-ins;</li>
 *   <li>{@code stop()} disables them in reverse order; {@code tick(int n)} runs n ticks on the calling
 *       thread (due tasks, queued plug-in messages, callSyncMethod calls);</li>
 *   <li>{@code join(String name)} the joined {@link StubPlayer} (PlayerJoinEvent, join message sent);
 *       {@code quit(String name)}; {@code player(String name)} the online player or null;</li>
 *   <li>{@link StubPlayer#received()} / {@link StubPlayer#clearReceived()} the lines a player got, each the
 *       MiniMessage form of a component; {@link StubPlayer#sounds()} the sounds it heard;</li>
 *   <li>{@code console()} the console's lines; {@code logs()} the log lines,
 *       "[LEVEL] [Plugin] message";</li>
 *   <li>{@code perm(Player, String node, boolean)} grants or denies a node; {@code Player.setOp};</li>
 *   <li>{@code player.chat(text)}: chat (AsyncChatEvent, synchronous on the main thread) or a
 *       "/command" (PlayerCommandPreprocessEvent, then dispatch);</li>
 *   <li>{@code click(Player, int rawSlot)} clicks a slot of the open view and returns the
 *       InventoryClickEvent (not cancelled: the item goes onto the cursor); {@code Player.closeInventory()};
 *       {@code move(Player)} fires PlayerMoveEvent one block along x; a drag is
 *       {@code getPluginManager().callEvent(new InventoryDragEvent(player.getOpenInventory()))};</li>
 *   <li>{@code tabComplete(CommandSender, String line)} completions for a command line without "/";</li>
 *   <li>{@code sentPluginMessages(String channel)} bytes plug-ins sent on a registered outgoing channel;
 *       {@code deliverPluginMessage(String channel, byte[])} (any thread) queues an incoming message for
 *       the main thread, carried by the first online player (none online: dropped);</li>
 *   <li>{@code setProxyLink(ProxyLink)} also hands every sent plug-in message to the link;
 *       {@code setEcho(PrintStream)} prints every received line, opened inventory and sound.</li>
 * </ul>
 */
public final class StubServer implements Server {

    final World world = () -> "world";
    private final Path dir;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger;
    private final List<String> logs = new ArrayList<>();
    private final StubConsole console = new StubConsole(this);
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubCommandMap commandMap = new StubCommandMap();
    private final StubMessenger messenger = new StubMessenger(this);
    private final StubScoreboard scoreboard = new StubScoreboard();
    private final Map<String, StubPlayer> known = new ConcurrentHashMap<>();
    private final List<StubPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PermissionDefault> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> sent = new ConcurrentHashMap<>();
    private final SharedLoader classLoader = new SharedLoader(Thread.currentThread().getContextClassLoader());
    private volatile ProxyLink proxyLink;
    private volatile PrintStream echo;

    /** One class loader for every plug-in; classes already on the class path come from there first. */
    private static final class SharedLoader extends URLClassLoader {
        SharedLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        void add(Path source) throws MalformedURLException {
            addURL(source.toUri().toURL());
        }
    }

    private StubServer(Path dir) {
        this.dir = dir;
        this.logger = logger("");
    }

    /** Starts a server rooted at dir; the calling thread becomes its main thread. */
    public static StubServer start(Path dir) {
        StubServer server = new StubServer(dir);
        try {
            Files.createDirectories(dir.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + dir, e);
        }
        Bukkit.setServer(server);
        return server;
    }

    public Path dir() {
        return dir;
    }

    private Logger logger(String name) {
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] " + (name.isEmpty() ? "" : "[" + name + "] ")
                        + format.formatMessage(record);
                if (record.getThrown() != null) line += " (" + record.getThrown() + ")";
                synchronized (logs) {
                    logs.add(line);
                }
                System.out.println(line);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    System.out.print(trace);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // ---- plug-ins ----

    private record Candidate(Path source, PluginDescriptionFile description) {
    }

    /** Loads plug-ins from jars or class folders in depend order and enables them. */
    public List<Plugin> load(Path... sources) {
        Map<String, Candidate> byName = new LinkedHashMap<>();
        for (Path source : sources) {
            Path src = source.toAbsolutePath();
            try (InputStream in = Files.isDirectory(src) ? Files.newInputStream(src.resolve("plugin.yml")) : jarEntry(src)) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                byName.put(description.getName(), new Candidate(src, description));
                classLoader.add(src);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load '" + src + "': no valid plugin.yml", e);
            }
        }
        List<Candidate> order = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        for (String name : byName.keySet()) order(name, byName, visited, order);

        List<JavaPlugin> loaded = new ArrayList<>();
        for (Candidate c : order) {
            PluginDescriptionFile d = c.description();
            List<String> missing = d.getDepend().stream().filter(n -> pluginManager.getPlugin(n) == null
                    && loaded.stream().noneMatch(p -> p.getName().equals(n))).toList();
            if (!missing.isEmpty()) {
                logger.severe("Could not load '" + c.source().getFileName() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                Class<? extends JavaPlugin> main = Class.forName(d.getMain(), true, classLoader).asSubclass(JavaPlugin.class);
                File data = dir.resolve("plugins").resolve(d.getName()).toFile();
                JavaPlugin plugin = JavaPluginLoader.create(this, main, d, data, c.source(), logger(d.getName()));
                plugin.getLogger().info("Loading " + d.getFullName());
                plugin.onLoad();
                pluginManager.plugins.add(plugin);
                loaded.add(plugin);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not load '" + c.source().getFileName() + "'", e);
            }
        }
        for (JavaPlugin plugin : loaded) enable(plugin);
        return List.copyOf(loaded);
    }

    private static InputStream jarEntry(Path jar) throws IOException {
        JarFile file = new JarFile(jar.toFile());
        var entry = file.getJarEntry("plugin.yml");
        if (entry == null) {
            file.close();
            throw new IOException("no plugin.yml in " + jar);
        }
        return new java.io.FilterInputStream(file.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                file.close();
            }
        };
    }

    private static void order(String name, Map<String, Candidate> byName, Set<String> visited, List<Candidate> out) {
        Candidate c = byName.get(name);
        if (c == null || !visited.add(name)) return;
        for (String dep : c.description().getDepend()) order(dep, byName, visited, out);
        for (String dep : c.description().getSoftDepend()) order(dep, byName, visited, out);
        out.add(c);
    }

    private void enable(JavaPlugin plugin) {
        for (Permission p : plugin.getDescription().getPermissions()) {
            permissionDefaults.putIfAbsent(p.getName(), p.getDefault());
        }
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            commandMap.register(plugin.getName(), command);
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.enablePlugin(plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.disablePlugin(plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        messenger.unregisterAll(plugin);
    }

    /** Disables every plug-in in reverse load order and stops background work. */
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins);
        for (int i = plugins.size() - 1; i >= 0; i--) disable((JavaPlugin) plugins.get(i));
        for (StubPlayer p : online) p.setOnline(false);
        online.clear();
        scheduler.shutdown();
    }

    /** Runs n ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    PermissionDefault permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    // ---- players ----

    /** Joins a player (PlayerJoinEvent, then the join message to everyone). */
    public StubPlayer join(String name) {
        StubPlayer p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StubPlayer(this, name));
        if (p.isOnline()) return p;
        p.setOnline(true);
        online.add(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return p;
    }

    /** A player leaves (open inventory closed, PlayerQuitEvent, then the quit message to those left). */
    public void quit(String name) {
        StubPlayer p = (StubPlayer) getPlayerExact(name);
        if (p == null) return;
        p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(name + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        online.remove(p);
        p.setOnline(false);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** The online player of that name, or null. */
    public StubPlayer player(String name) {
        return (StubPlayer) getPlayerExact(name);
    }

    public void perm(Player player, String node, boolean value) {
        ((StubPlayer) player).grant(node, value);
    }

    /** Moves the player one block along x (PlayerMoveEvent; cancelled: stays). */
    public void move(Player player) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), from.getX() + 1, from.getY(), from.getZ());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) ((StubPlayer) player).moveTo(event.getTo());
    }

    /** Clicks a raw slot of the player's open view. */
    public InventoryClickEvent click(Player player, int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) ((StubPlayer) player).pickUp(rawSlot);
        return event;
    }

    public List<String> console() {
        return console.received();
    }

    public List<String> logs() {
        synchronized (logs) {
            return List.copyOf(logs);
        }
    }

    public void setEcho(PrintStream echo) {
        this.echo = echo;
    }

    void echo(String line) {
        PrintStream out = echo;
        if (out != null) out.println(line);
    }

    // ---- chat and commands ----

    /** What a player types: "/..." runs as a command on the main thread, anything else is chat. */
    void chat(StubPlayer player, String message) {
        if (message.startsWith("/")) {
            if (isPrimaryThread()) {
                playerCommand(player, message);
            } else {
                scheduler.post(() -> playerCommand(player, message));
            }
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(online);
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, ChatRenderer.defaultRenderer(),
                Component.text(message));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    private void playerCommand(StubPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        logger.info(player.getName() + " issued server command: " + event.getMessage());
        dispatchCommand(player, event.getMessage().substring(1));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command target = parts.length == 0 ? null : commandMap.getCommand(parts[0]);
        if (target == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            target.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' for " + sender.getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /** Completions for a command line (without "/"): labels for the first word, else the command's. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            return commandMap.getKnownCommands().entrySet().stream()
                    .filter(e -> e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT))
                            && e.getValue().testPermissionSilent(sender))
                    .map(e -> "/" + e.getKey()).sorted().toList();
        }
        Command target = commandMap.getCommand(parts[0]);
        if (target == null) return List.of();
        return target.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- plug-in messages ----

    void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!messenger.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `"
                    + channel + "'.");
        }
        sent.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(message.clone());
        ProxyLink link = proxyLink;
        if (link != null) link.send(channel, message);
    }

    /** Every message plug-ins sent on the channel, oldest first. */
    public List<byte[]> sentPluginMessages(String channel) {
        return List.copyOf(sent.getOrDefault(channel, List.of()));
    }

    /** Queues an incoming plug-in message for the main thread (any thread may call this). */
    public void deliverPluginMessage(String channel, byte[] message) {
        scheduler.post(() -> {
            if (!online.isEmpty()) messenger.dispatch(channel, online.get(0), message);
        });
    }

    public void setProxyLink(ProxyLink link) {
        this.proxyLink = link;
    }

    // ---- org.bukkit.Server ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StubPlayer p : online) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StubPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StubPlayer(this, name));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StubPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public StubCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand c ? c : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Sends to every online player and the console; returns how many players got it. */
    @Override
    public int broadcast(Component message) {
        List<StubPlayer> players = List.copyOf(online);
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StubInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
