/*
 * Runs timed chat quiz rounds. A repeating scheduler task starts a round when enough players are
 * online, chat is not muted and no round is running. The round's announce lines are broadcast, and
 * the round then waits for a matching chat guess or a timeout. The single active round is shared
 * between the main thread and the async chat thread, and its claimed flag lets only one guess or
 * the timeout take it. Every ending path clears the active round, cancels the timeout and calls
 * scheduleNext, so the loop runs only after start has been called once.
 */
package rein.me.chat.chatgames;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

import rein.me.chat.ReinChat;
import rein.me.core.config.ConfigFile;
import rein.me.core.text.Text;

public final class ChatGameManager implements Listener {

    /**
     * One weighted entry of a reward set: the commands run from the console and the message goes
     * to the winner only.
     */
    private record Reward(String name, int weight, List<String> commands, String message) {
    }

    /**
     * State of the one running round. A new instance per round lets delayed tasks tell their own
     * round from a later one by identity.
     */
    private static final class Active {
        final String id;
        final Rounds.Round round;
        final String rewardSet;
        /**
         * Set when the round is built in begin, so the winner's time counts from the announcement.
         */
        final long startedAt = System.currentTimeMillis();
        /**
         * Flips from false to true at most once. The compareAndSet calls in onChat and onTimeout
         * decide whether a guess or the timeout ends the round.
         */
        final AtomicBoolean claimed = new AtomicBoolean();

        Active(String id, Rounds.Round round, String rewardSet) {
            this.id = id;
            this.round = round;
            this.rewardSet = rewardSet;
        }
    }

    private final ReinChat plugin;
    private final ConfigFile file;

    /** Read from the async chat thread, hence volatile. */
    private volatile Active active;

    private volatile boolean enabled = true;
    /**
     * Read by onChat on the chat thread, hence volatile like enabled.
     */
    private volatile boolean hideWinning;

    /**
     * Pending autoStart call and pending onTimeout call for the current round; each is null when
     * nothing is scheduled.
     */
    private BukkitTask nextTask;
    private BukkitTask timeoutTask;

    public ChatGameManager(ReinChat plugin, ConfigFile file) {
        this.plugin = plugin;
        this.file = file;
    }

    public void start() {
        load();
        scheduleNext();
    }

    /**
     * Re-reads the flags and restarts the countdown from a full interval; a round already running
     * is left to finish on its own.
     */
    public void reload() {
        load();
        scheduleNext();
    }

    /**
     * Drops the round with no broadcast. A finish task already queued for it sees active changed
     * and does nothing.
     */
    public void stop() {
        cancel(nextTask);
        nextTask = null;
        cancel(timeoutTask);
        timeoutTask = null;
        active = null;
    }

    private void load() {
        FileConfiguration c = file.get();
        enabled = c.getBoolean("enabled", true);
        hideWinning = c.getBoolean("hide-winning-message", false);
    }

    private void scheduleNext() {
        cancel(nextTask);
        nextTask = null;
        if (!enabled) {
            return;
        }
        // The interval is at least 10 s and is converted to ticks at 20 per second, so the default
        // of 300 gives 6000 ticks.
        long seconds = Math.max(10, file.get().getLong("interval-seconds", 300));
        nextTask = Bukkit.getScheduler().runTaskLater(plugin, this::autoStart, seconds * 20L);
    }

    /**
     * When a round starts, its end reschedules the loop. Every other outcome reschedules here,
     * except when disabled, where the loop stops until reload.
     */
    private void autoStart() {
        if (!enabled) {
            return;
        }
        boolean enoughPlayers = Bukkit.getOnlinePlayers().size()
                >= file.get().getInt("min-players", 2);
        if (active == null && enoughPlayers && !plugin.chatMute().isMuted()) {
            if (startGame(null)) {
                return; // scheduleNext runs when the round ends
            }
        }
        scheduleNext();
    }

    public boolean isRunning() {
        return active != null;
    }

    /** The round types that have a section in the file. */
    public List<String> availableTypes() {
        List<String> out = new ArrayList<>();
        ConfigurationSection games = file.get().getConfigurationSection("games");
        if (games == null) {
            return out;
        }
        for (String type : Rounds.TYPES) {
            if (games.getConfigurationSection(type) != null) {
                out.add(type);
            }
        }
        return out;
    }

    /**
     * Starts a round now or returns false if one is already running. The
     * type is forced or picked by weight among the enabled types.
     */
    public boolean startGame(String forcedType) {
        if (active != null) {
            return false;
        }
        ConfigurationSection games = file.get().getConfigurationSection("games");
        if (games == null) {
            return false;
        }

        List<String> candidates = new ArrayList<>();
        for (String type : Rounds.TYPES) {
            ConfigurationSection section = games.getConfigurationSection(type);
            if (section == null) {
                continue;
            }
            // A forced type matches case-insensitively and ignores the enabled flag and weight.
            // Random picks need enabled true and a positive weight.
            if (forcedType != null) {
                if (type.equalsIgnoreCase(forcedType)) {
                    candidates.add(type);
                }
            } else if (section.getBoolean("enabled", true)
                    && section.getInt("weight", 1) > 0) {
                candidates.add(type);
            }
        }

        // Types whose data cannot build a round are dropped and another is tried, so one broken
        // section does not block the rest. A forced list holds at most one entry.
        while (!candidates.isEmpty()) {
            String type = forcedType != null ? candidates.get(0) : weightedPick(candidates, games);
            ConfigurationSection section = games.getConfigurationSection(type);
            Rounds.Round round = Rounds.create(type, section);
            if (round != null) {
                begin(type, section, round);
                return true;
            }
            // the section holds no usable data for this type
            plugin.getLogger().warning(
                    "Chat game '" + type + "' could not start. Is its list empty?");
            candidates.remove(type);
        }
        return false;
    }

    /**
     * Picks by cumulative weight. With weights 3 and 1, total is 4 and roll is 0..3; rolls 0, 1
     * and 2 stay under zero after subtracting 3 and pick the first, while roll 3 reaches the
     * second.
     */
    private static String weightedPick(List<String> ids, ConfigurationSection games) {
        int total = 0;
        for (String id : ids) {
            total += Math.max(1, games.getInt(id + ".weight", 1));
        }
        int roll = ThreadLocalRandom.current().nextInt(total);
        for (String id : ids) {
            roll -= Math.max(1, games.getInt(id + ".weight", 1));
            if (roll < 0) {
                return id;
            }
        }
        return ids.get(0);
    }

    private void begin(String type, ConfigurationSection section, Rounds.Round round) {
        // The reward set name comes from the type's "rewards" key and defaults to "default".
        // Active is set before broadcasting so guesses are accepted at once.
        Active game = new Active(type, round, section.getString("rewards", "default"));
        this.active = game;
        // The per-type timeout overrides the global one and is never below 5 s; for example, 30 s
        // gives 600 ticks.
        long timeout = Math.max(5, section.getLong("timeout-seconds",
                file.get().getLong("timeout-seconds", 30)));

        List<TagResolver> tags = new ArrayList<>();
        tags.add(Placeholder.parsed("prefix", prefix()));
        tags.add(Placeholder.parsed("game", section.getString("name", type)));
        tags.add(Placeholder.unparsed("seconds", String.valueOf(timeout)));
        // Round tags are inserted unparsed so their text shows literally, while prefix and game
        // name are parsed as MiniMessage.
        round.tags().forEach((key, value) -> tags.add(Placeholder.unparsed(key, value)));

        broadcast(section.getStringList("announce"), tags.toArray(new TagResolver[0]));

        cancel(timeoutTask);
        // The lambda captures this round so a late timeout can see it is no longer the active one.
        timeoutTask = Bukkit.getScheduler().runTaskLater(
                plugin, () -> onTimeout(game), timeout * 20L);
    }

    /** Cancels the running round without a winner. Returns false when idle. */
    public boolean stopGame() {
        Active game = active;
        if (game == null) {
            return false;
        }
        // Claiming first makes any guess arriving now fail its compareAndSet.
        game.claimed.set(true);
        active = null;
        cancel(timeoutTask);
        timeoutTask = null;
        broadcast(file.get().getStringList("messages.cancelled"),
                Placeholder.parsed("prefix", prefix()));
        scheduleNext();
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The volatile field is read once so every check below uses the same round.
        Active game = active;
        if (game == null) {
            return;
        }

        String input = Text.plain(event.message()).trim();
        if (input.isEmpty() || !game.round.matches(input)) {
            return;
        }
        // Only the first matching guess wins; later correct guesses pass through as normal chat.
        if (!game.claimed.compareAndSet(false, true)) {
            return;
        }

        if (hideWinning) {
            event.setCancelled(true);
        }
        Player winner = event.getPlayer();
        // The chat thread only claims the round; ending it and paying out runs on the main thread
        // through runTask.
        Bukkit.getScheduler().runTask(plugin, () -> finish(game, winner));
    }

    private void finish(Active game, Player winner) {
        // The round may have been stopped or replaced between the claim and this task running.
        if (active != game) {
            return;
        }
        active = null;
        cancel(timeoutTask);
        timeoutTask = null;

        // For example, 4370 ms elapsed gives "4.37". Locale.ROOT keeps the dot as the decimal
        // separator.
        double seconds = (System.currentTimeMillis() - game.startedAt) / 1000.0;
        Reward reward = pickReward(game.rewardSet);

        broadcast(file.get().getStringList("messages.winner"),
                Placeholder.parsed("prefix", prefix()),
                Placeholder.unparsed("player", winner.getName()),
                Placeholder.unparsed("time", String.format(Locale.ROOT, "%.2f", seconds)),
                Placeholder.unparsed("answer", game.round.answer()),
                Placeholder.parsed("reward", reward == null ? "" : reward.name()));

        // The broadcast still names the reward, but commands and the message are given only if the
        // winner is still online.
        if (reward != null && winner.isOnline()) {
            giveReward(reward, winner);
        }
        scheduleNext();
    }

    private void onTimeout(Active game) {
        // Does nothing if the round was stopped or a guess already claimed it; in that case finish
        // ends the round.
        if (active != game || !game.claimed.compareAndSet(false, true)) {
            return;
        }
        active = null;
        // This task is the one running, so it is cleared without cancelling.
        timeoutTask = null;
        broadcast(file.get().getStringList("messages.timeout"),
                Placeholder.parsed("prefix", prefix()),
                Placeholder.unparsed("answer", game.round.answer()));
        scheduleNext();
    }

    /**
     * Returns null when neither the named set nor "default" has an entry with positive weight,
     * which leaves the reward tag empty and gives nothing.
     */
    private Reward pickReward(String set) {
        FileConfiguration c = file.get();
        List<Map<?, ?>> raw = c.getMapList("rewards." + set);
        if (raw.isEmpty()) {
            raw = c.getMapList("rewards.default");
        }

        List<Reward> rewards = new ArrayList<>();
        int total = 0;
        for (Map<?, ?> entry : raw) {
            // A missing or non-numeric weight counts as 1. Zero or negative weights drop the entry
            // entirely.
            int weight = entry.get("weight") instanceof Number n ? Math.max(0, n.intValue()) : 1;
            if (weight == 0) {
                continue;
            }
            List<String> commands = new ArrayList<>();
            if (entry.get("commands") instanceof List<?> list) {
                for (Object o : list) {
                    commands.add(String.valueOf(o));
                }
            }
            rewards.add(new Reward(
                    entry.get("name") == null ? "" : String.valueOf(entry.get("name")),
                    weight, commands,
                    entry.get("message") == null ? "" : String.valueOf(entry.get("message"))));
            total += weight;
        }
        if (rewards.isEmpty()) {
            return null;
        }

        // Same cumulative scheme as weightedPick: weights 5 and 5 give rolls 0..4 for the first
        // reward and 5..9 for the second.
        int roll = ThreadLocalRandom.current().nextInt(total);
        for (Reward reward : rewards) {
            roll -= reward.weight();
            if (roll < 0) {
                return reward;
            }
        }
        return rewards.get(0);
    }

    /**
     * Replaces the player and uuid tokens, strips one leading slash and runs each line as the
     * console. A failing command is logged and the rest still run.
     */
    private void giveReward(Reward reward, Player winner) {
        for (String command : reward.commands()) {
            String line = command
                    .replace("<player>", winner.getName())
                    .replace("<uuid>", winner.getUniqueId().toString())
                    .trim();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.isEmpty()) {
                continue;
            }
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            } catch (RuntimeException e) {
                plugin.getLogger().warning(
                        "Chat game reward command failed: " + line + " (" + e.getMessage() + ")");
            }
        }
        if (!reward.message().isBlank()) {
            winner.sendMessage(Text.parse(reward.message()));
        }
    }

    private String prefix() {
        return file.get().getString("messages.prefix", "");
    }

    /**
     * Every line is parsed with the same resolvers and sent to everyone.
     */
    private static void broadcast(List<String> lines, TagResolver... resolvers) {
        for (String line : lines) {
            Bukkit.broadcast(Text.parse(line, resolvers));
        }
    }

    private static void cancel(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }
}
