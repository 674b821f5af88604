/*
 * Sends rotating or random chat announcements to every online player, driven by broadcasts.yml in
 * the plugin data folder. load reads the file, copying the bundled default first if it is absent,
 * resets the rotation and schedules broadcastNext as a repeating task. reload delegates to load,
 * and stop cancels the task, so loading again replaces the timer instead of adding a second one.
 * Each tick picks one entry from the messages list, either a plain string or a keyed entry with
 * message, hover and click, and renders it separately for each recipient so placeholders resolve
 * per player.
 */
package rein.me.chat.broadcast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import rein.me.chat.ReinChat;

public class BroadcastManager {

    private final ReinChat plugin;
    /**
     * Null until load runs, which is why start and broadcastNext both check it.
     */
    private FileConfiguration config;
    /**
     * Null whenever no timer is scheduled.
     */
    private BukkitTask broadcastTask;
    /**
     * Index of the next entry in cycle mode; load resets it to 0.
     */
    private int currentIndex = 0;

    public BroadcastManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    public void load() {
        stop();
        File file = new File(plugin.getDataFolder(), "broadcasts.yml");
        // Passing false never overwrites an existing file.
        if (!file.exists()) plugin.saveResource("broadcasts.yml", false);
        this.config = YamlConfiguration.loadConfiguration(file);
        currentIndex = 0;
        start();
    }

    private void start() {
        // enabled defaults to true, so a missing key still schedules broadcasts.
        if (config == null || !config.getBoolean("enabled", true)) return;

        List<?> messages = config.getList("messages");
        if (messages == null || messages.isEmpty()) {
            plugin.getLogger().warning("Automatic broadcasts are enabled, but messages is empty.");
            return;
        }

        long intervalSeconds = config.getLong("interval-seconds", 300L);
        // The upper bound keeps intervalSeconds * 20 from overflowing a long; values under one
        // second are rejected.
        if (intervalSeconds < 1L || intervalSeconds > Long.MAX_VALUE / 20L) {
            plugin.getLogger().warning("Invalid broadcast interval. Automatic broadcasts disabled.");
            return;
        }

        // The scheduler counts 20 ticks per second, so the default 300 s becomes 6000 ticks, used
        // as both the first delay and the period.
        long intervalTicks = intervalSeconds * 20L;
        broadcastTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::broadcastNext, intervalTicks, intervalTicks);
    }

    private void broadcastNext() {
        if (config == null) return;
        List<?> messages = config.getList("messages");
        if (messages == null || messages.isEmpty()) return;

        int selectedIndex;
        if (config.getBoolean("cycle", true)) {
            // If the list got shorter since the last tick, restart at 0 rather than index past its
            // end.
            if (currentIndex >= messages.size()) currentIndex = 0;
            selectedIndex = currentIndex;
            // With three messages the chosen indices run 0, 1, 2, 0, and so on.
            currentIndex = (currentIndex + 1) % messages.size();
        } else {
            // Random mode may repeat an entry back to back and leaves currentIndex untouched.
            selectedIndex = ThreadLocalRandom.current().nextInt(messages.size());
        }

        Object entry = messages.get(selectedIndex);
        boolean usePrefix = config.getBoolean("format.use-prefix", true);
        String prefix = usePrefix
                ? config.getString("format.prefix", "<dark_gray>[<#b00b69>Broadcast</#b00b69><dark_gray>] <gray>")
                : "";
        // The separator is only used together with the prefix; both are empty otherwise.
        String separator = usePrefix ? config.getString("format.separator", "") : "";

        // A keyed list entry can arrive as a ConfigurationSection or as a raw Map, so both shapes
        // are read with the same keys.
        if (entry instanceof ConfigurationSection section) {
            broadcastEntry(
                    prefix + separator,
                    section.getString("message", ""),
                    section.getString("hover"),
                    section.getString("click.action"),
                    section.getString("click.value")
            );
        } else if (entry instanceof Map<?, ?> map) {
            // A click value that is not a map gives null for both action and value, so no click
            // event is attached.
            broadcastEntry(
                    prefix + separator,
                    stringValue(map.get("message")),
                    stringValue(map.get("hover")),
                    stringValue(map.get("click") instanceof Map<?, ?> click ? click.get("action") : null),
                    stringValue(map.get("click") instanceof Map<?, ?> click ? click.get("value") : null)
            );
        } else if (entry instanceof String message) {
            // Plain strings carry no hover or click and take the simpler broadcast path.
            broadcast(prefix + separator + message);
        }
    }

    private String stringValue(Object value) {
        // Turns any scalar, such as a number, into text while keeping null as null.
        return value == null ? null : value.toString();
    }

    private void broadcastEntry(String prefix, String message, String hover, String clickAction, String clickValue) {
        // A blank message skips the whole entry, even when hover or click is set.
        if (message == null || message.isBlank()) return;

        for (Player recipient : plugin.getServer().getOnlinePlayers()) {
            // Placeholders are resolved before parsing, so each player sees their own values.
            String resolvedPrefix = rein.me.core.hook.Placeholders.apply(recipient, prefix);
            String resolvedMessage = rein.me.core.hook.Placeholders.apply(recipient, message);
            Component component = rein.me.core.text.Text.parse(resolvedPrefix + resolvedMessage);

            if (hover != null && !hover.isBlank()) {
                String resolvedHover = rein.me.core.hook.Placeholders.apply(recipient, hover);
                component = component.hoverEvent(HoverEvent.showText(rein.me.core.text.Text.parse(resolvedHover)));
            }

            // Only the click value gets placeholders; the action is matched as written.
            String resolvedClickValue = clickValue == null ? null : rein.me.core.hook.Placeholders.apply(recipient, clickValue);
            ClickEvent clickEvent = createClickEvent(clickAction, resolvedClickValue);
            if (clickEvent != null) component = component.clickEvent(clickEvent);

            recipient.sendMessage(component);
        }
    }

    private ClickEvent createClickEvent(String action, String value) {
        if (action == null || value == null || value.isBlank()) return null;
        // Matching uses the root locale, so OPEN_URL and open_url are the same action.
        return switch (action.toLowerCase(java.util.Locale.ROOT)) {
            case "open_url" -> {
                // Links that use neither http nor https log a warning and the message is sent
                // without a click event.
                if (value.startsWith("https://") || value.startsWith("http://")) {
                    yield ClickEvent.openUrl(value);
                }
                plugin.getLogger().warning("Broadcast open_url click action must use http:// or https://");
                yield null;
            }
            case "run_command" -> ClickEvent.runCommand(value);
            case "suggest_command" -> ClickEvent.suggestCommand(value);
            case "copy_to_clipboard" -> ClickEvent.copyToClipboard(value);
            default -> {
                // The warning repeats on every broadcast that uses the unknown action.
                plugin.getLogger().warning("Unknown broadcast click action: " + action);
                yield null;
            }
        };
    }

    public void broadcast(String message) {
        if (message == null || message.isBlank()) return;
        for (Player recipient : plugin.getServer().getOnlinePlayers()) {
            String resolved = rein.me.core.hook.Placeholders.apply(recipient, message);
            recipient.sendMessage(rein.me.core.text.Text.parse(resolved));
        }
    }

    public void reload() {
        load();
    }

    public void stop() {
        if (broadcastTask != null) {
            broadcastTask.cancel();
            broadcastTask = null;
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }
}
