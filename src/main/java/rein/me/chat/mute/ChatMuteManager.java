/*
 * Keeps a server-wide chat mute flag with an optional expiry time, announces every change to all
 * players and keeps other servers in step through NetworkManager. Local mute and unmute publish
 * their change, while applyNetwork accepts a change from elsewhere without publishing it again, so
 * servers do not echo each other. A timed local mute schedules an unmute task. isMuted also
 * compares against the expiry time, so a mute received over the network ends on the clock alone.
 * parseDuration and format convert between compact text such as 1h30m and milliseconds.
 */
package rein.me.chat.mute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import rein.me.chat.ReinChat;
import rein.me.chat.network.NetworkManager;

/**
 * Server-wide chat mute. Optionally auto-expires after a duration.
 *
 * <p>In-memory only; enable/disable changes are published on the network
 * via {@link NetworkManager} so other servers' mute state stays in sync.
 */
public final class ChatMuteManager {

    /**
     * Matches one number-and-unit part such as 30m, with at most six digits per part; matching is
     * case-insensitive, so 2D is accepted too.
     */
    private static final Pattern PART = Pattern.compile("(\\d{1,6})([smhd])", Pattern.CASE_INSENSITIVE);

    /** Longest allowed mute, guards absurd input. */
    private static final long MAX_MS = 30L * 24 * 60 * 60 * 1000;

    private final ReinChat plugin;
    private volatile boolean muted;
    /** Epoch ms when the timed mute expires; 0 means it runs until disabled. */
    private volatile long until;
    /**
     * Pending auto-unmute task from a local timed mute; null when none is scheduled.
     */
    private BukkitTask expiry;

    public ChatMuteManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    public boolean isMuted() {
        if (!muted) {
            return false;
        }
        // Reads the volatile expiry once, so the zero check and the time comparison see the same
        // value.
        long u = until;
        return u == 0 || System.currentTimeMillis() < u;
    }

    public long remainingMs() {
        long u = until;
        // Returns 0 both for an untimed mute and once a timed mute has passed.
        return u == 0 ? 0 : Math.max(0, u - System.currentTimeMillis());
    }

    /** Enables the mute locally, announces it, and publishes it to the network. */
    public void mute(String by, long durationMs) {
        // Cancels any earlier timer first, so re-muting replaces the old expiry instead of letting
        // it unmute early.
        cancelExpiry();
        muted = true;
        until = durationMs > 0 ? System.currentTimeMillis() + durationMs : 0;
        if (durationMs > 0) {
            // Converts ms to server ticks of 50 ms each, so 90,000 ms becomes 1,800 ticks; the
            // minimum of 1 keeps a very short duration schedulable. The task calls unmute(null),
            // which announces the mute as expired.
            expiry = Bukkit.getScheduler().runTaskLater(plugin, () -> unmute(null),
                    Math.max(1, durationMs / 50));
        }
        announce(durationMs > 0 ? "mutechat.enabled-timed" : "mutechat.enabled", by, durationMs);
        publish(true, durationMs, by);
    }

    /** Disables the mute locally and publishes the change. No-op if already unmuted. */
    public void unmute(String by) {
        if (!muted) {
            return;
        }
        cancelExpiry();
        muted = false;
        until = 0;
        announce(by == null ? "mutechat.expired" : "mutechat.disabled", by, 0);
        // An expiry is published with an empty name, which applyNetwork on other servers reads as
        // expired rather than disabled.
        publish(false, 0, by == null ? "" : by);
    }

    /** Applies a mute state received from another server; does not re-publish. */
    public void applyNetwork(boolean on, long remainingMs, String by, boolean loud) {
        cancelExpiry();
        muted = on;
        // Turns the remaining time back into a local expiry time. No timer is scheduled here, so
        // the mute ends when isMuted finds the current time past until.
        until = on && remainingMs > 0 ? System.currentTimeMillis() + remainingMs : 0;
        if (!loud) {
            return;
        }
        String key;
        if (on) {
            key = remainingMs > 0 ? "mutechat.enabled-timed" : "mutechat.enabled";
        } else {
            key = (by != null && !by.isEmpty()) ? "mutechat.disabled" : "mutechat.expired";
        }
        announce(key, by, remainingMs);
    }

    /** Tells a blocked sender why their message was dropped. */
    public void sendBlocked(Player player) {
        long remaining = remainingMs();
        player.sendMessage(plugin.msg(player, remaining > 0 ? "mutechat.blocked-timed" : "mutechat.blocked",
                Placeholder.unparsed("remaining", format(remaining))));
    }

    private void publish(boolean on, long remainingMs, String by) {
        NetworkManager net = plugin.network();
        if (net != null) {
            net.publishMute(on, remainingMs, by);
        }
    }

    private void cancelExpiry() {
        if (expiry != null) {
            expiry.cancel();
            expiry = null;
        }
    }

    private void announce(String key, String by, long durationMs) {
        Component message = plugin.msg(key,
                Placeholder.unparsed("player", by == null ? "" : by),
                Placeholder.unparsed("duration", format(durationMs)));
        Bukkit.broadcast(message);
    }

    /**
     * Parses a compact duration such as {@code 1h30m}, {@code 45s} or {@code 2d}.
     * Supports chained s/m/h/d parts.
     *
     * @return the duration in ms, or -1 if the input is invalid, zero or longer than the maximum
     */
    public static long parseDuration(String input) {
        Matcher m = PART.matcher(input);
        long total = 0;
        int end = 0;
        while (m.find()) {
            // Each match has to start where the previous one ended, so any gap or stray character,
            // as in 1h x30m, makes the whole input invalid.
            if (m.start() != end) {
                return -1;
            }
            long n = Long.parseLong(m.group(1));
            long unit = switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                default -> 86_400_000L;
            };
            // For 1h30m the total is 1 × 3,600,000 + 30 × 60,000 = 5,400,000 ms.
            total += n * unit;
            end = m.end();
        }
        // Rejects trailing text and any input in which no part matched at the start; an empty
        // string passes this check with a total of 0 and is rejected below.
        if (end != input.length()) {
            return -1;
        }
        // MAX_MS is 30 days, or 2,592,000,000 ms. Anything longer, or a zero total such as 0s,
        // returns -1.
        if (total <= 0 || total > MAX_MS) {
            return -1;
        }
        return total;
    }

    public static String format(long ms) {
        // Rounds up to whole seconds, so 1 ms shows as 1s and 5,400,000 ms as 1h 30m. Seconds are
        // printed whenever nothing else was, so 0 gives 0s.
        long total = (ms + 999) / 1000;
        long d = total / 86400;
        long h = (total % 86400) / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) {
            sb.append(d).append("d ");
        }
        if (h > 0) {
            sb.append(h).append("h ");
        }
        if (m > 0) {
            sb.append(m).append("m ");
        }
        if (s > 0 || sb.isEmpty()) {
            sb.append(s).append("s");
        }
        return sb.toString().trim();
    }
}
