/*
 * Screens chat lines against settings that load reads from the filter config, and reports the ones
 * it flags. check runs anti-spam, link, regex-rule and caps stages in that order. Any block
 * returns at once; otherwise censoring accumulates into the text while only the first stage that
 * flagged is recorded. report then stores an offense, tells the sender, alerts staff and the
 * console, and posts a Discord embed. Settings sit in volatile fields that load replaces whole,
 * and per-player anti-spam state stays in a concurrent map until forget removes it.
 */
package rein.me.chat.filter;

import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import rein.me.chat.ReinChat;
import rein.me.chat.storage.OffenseStore;
import rein.me.core.ReinCore;
import rein.me.core.config.ConfigFile;
import rein.me.core.discord.DiscordWebhook;
import rein.me.core.text.Text;

/**
 * Chat-watchdog and auto-mod: anti-spam (rate + repeat), regex rules with block/censor actions,
 * caps detection, link moderation and leetspeak normalization. Driven by filters.yml.
 */
public final class ChatFilter {
    /**
     * Flags for the configured rule patterns; LINK and MARKUP carry their own inline (?i) instead.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    public enum Action { BLOCK, CENSOR }

    /**
     * action is null for a clean result; text holds the original message for blocks and the fully
     * censored message for CENSOR.
     */
    public record Result(Action action, String rule, String matched, String reason, String text) {
        public boolean flagged() { return action != null; }
        static Result clean(String text) { return new Result(null, null, null, null, text); }
    }

    private record Rule(String id, Action action, List<Pattern> patterns, String reason) {}
    private record Spam(boolean enabled, long minDelayMs, long repeatMs, String reasonFast, String reasonRepeat) {}
    private record Caps(boolean enabled, int minLetters, int maxPercent, String reason) {}
    private record Links(boolean enabled, Action action, List<String> whitelist, String permission, String reason) {}

    /**
     * Matches domain-shaped words with an optional scheme, port and path (a bare "a.bc"
     * qualifies), or a dotted four-number address with optional port.
     */
    private static final Pattern LINK = Pattern.compile(
            "(?i)\\b(?:https?://)?(?:[a-z0-9-]+\\.)+[a-z]{2,}\\b(?::\\d{1,5})?(?:/\\S*)?"
                    + "|\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?\\b");
    /** Legacy (&), §, MiniMessage and hex tags — stripped before matching so styled text can't dodge rules. */
    private static final Pattern MARKUP = Pattern.compile(
            "(?i)[&§](?:#[0-9a-f]{6}|x(?:[&§][0-9a-f]){6}|[0-9a-fk-or])|<[^<>]{1,40}>");

    private final ReinChat plugin;
    private final ConfigFile file;

    /**
     * Time and reduced key of the last accepted message; each instance is mutated only while
     * holding its own monitor in spamCheck.
     */
    private static final class State {
        long last;
        String lastKey = "";
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    private volatile boolean enabled = true;
    private volatile String bypass = "reinchat.filter.bypass";
    private volatile List<Rule> rules = List.of();
    private volatile Spam spam = new Spam(false, 0, 0, "", "");
    private volatile Caps caps = new Caps(false, 8, 70, "");
    private volatile Links links = new Links(false, Action.BLOCK, List.of(), "reinchat.links", "");
    private volatile boolean alertsInGame = true;
    private volatile String alertPermission = "reinchat.alerts";
    private volatile String alertFormat = "";
    private volatile boolean discordEnabled;
    private volatile DiscordWebhook webhook = new DiscordWebhook("");
    private volatile int embedColor = 0xff5555;
    private volatile boolean offensesEnabled = true;
    private volatile boolean storeMessages = true;
    private volatile Set<String> ignoredRules = Set.of();

    public ChatFilter(ReinChat plugin, ConfigFile file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Builds every settings group as a fresh value before assigning it, so a concurrent check
     * never sees a half-built group; rules with invalid patterns keep their valid ones, and a rule
     * whose patterns all fail stays listed but never matches.
     */
    public void load() {
        FileConfiguration c = file.get();
        enabled = c.getBoolean("enabled", true);
        bypass = c.getString("bypass-permission", "reinchat.filter.bypass");

        spam = new Spam(c.getBoolean("anti-spam.enabled", true),
                c.getLong("anti-spam.min-delay-ms", 1000),
                c.getLong("anti-spam.repeat-window-seconds", 10) * 1000,
                c.getString("anti-spam.reason-fast", "You're chatting too fast."),
                c.getString("anti-spam.reason-repeat", "Don't repeat yourself."));
        caps = new Caps(c.getBoolean("caps.enabled", true),
                c.getInt("caps.min-letters", 8),
                c.getInt("caps.max-percent", 70),
                c.getString("caps.reason", "Too many capital letters."));
        links = new Links(c.getBoolean("links.enabled", true),
                action(c.getString("links.action", "BLOCK")),
                c.getStringList("links.whitelist").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList(),
                c.getString("links.allow-permission", "reinchat.links"),
                c.getString("links.reason", "Links aren't allowed."));

        List<Rule> list = new ArrayList<>();
        ConfigurationSection rs = c.getConfigurationSection("rules");
        if (rs != null) {
            for (String id : rs.getKeys(false)) {
                ConfigurationSection r = rs.getConfigurationSection(id);
                // Scalar entries directly under rules are ignored; only subsections become rules.
                if (r == null) continue;
                List<Pattern> patterns = new ArrayList<>();
                for (String p : r.getStringList("patterns")) {
                    try {
                        patterns.add(Pattern.compile(p, FLAGS));
                    } catch (PatternSyntaxException ex) {
                        plugin.getLogger().warning("Bad regex in filters.yml rule '" + id + "': " + p);
                    }
                }
                list.add(new Rule(id, action(r.getString("action", "BLOCK")), patterns,
                        r.getString("reason", "Inappropriate message.")));
            }
        }
        rules = List.copyOf(list);

        alertsInGame = c.getBoolean("alerts.in-game", true);
        alertPermission = c.getString("alerts.permission", "reinchat.alerts");
        alertFormat = c.getString("alerts.format",
                "<red>[Filter] <white><player> <gray><rule>: <white><message>");

        discordEnabled = c.getBoolean("discord.enabled", false);
        webhook = new DiscordWebhook(c.getString("discord.webhook-url", ""))
                .username(c.getString("discord.username", "ReinChat Moderation"));
        try {
            // "#ff5555" loses the hash and parses as hex 0xff5555; anything non-hex falls back to
            // that same colour.
            embedColor = Integer.parseInt(c.getString("discord.embed-color", "#ff5555").replace("#", ""), 16);
        } catch (NumberFormatException ex) {
            embedColor = 0xff5555;
        }

        offensesEnabled = c.getBoolean("offenses.enabled", true);
        storeMessages = c.getBoolean("offenses.store-message", true);
        // Lowercased because report lowercases the rule id before the lookup, making the ignore
        // list case-insensitive.
        ignoredRules = Set.copyOf(c.getStringList("offenses.ignore-rules").stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).toList());
    }

    /**
     * Without this the map keeps one entry for every player who has chatted.
     */
    public void forget(UUID id) {
        states.remove(id);
    }

    /** Evaluates a chat message. Blocks win over censors; a CENSOR result carries the censored text. */
    public Result check(Player player, String message) {
        if (!enabled || player.hasPermission(bypass)) return Result.clean(message);

        Spam sp = spam;
        if (sp.enabled()) {
            // A rejected message does not update the state, so "fast" is measured from the last
            // accepted message.
            String why = spamCheck(player.getUniqueId(), message, sp);
            if (why != null) {
                return new Result(Action.BLOCK, "anti-spam", message,
                        why.equals("fast") ? sp.reasonFast() : sp.reasonRepeat(), message);
            }
        }

        String text = message;
        boolean flagged = false;
        String fRule = null, fMatched = null, fReason = null;

        // The first link that isn't whitelisted decides; BLOCK returns it at once, CENSOR stars
        // out every non-whitelisted link while leaving whitelisted ones intact.
        Links lk = links;
        if (lk.enabled() && !player.hasPermission(lk.permission())) {
            Predicate<String> allowed = s -> whitelisted(s, lk.whitelist());
            String bad = null;
            Matcher m = LINK.matcher(text);
            while (m.find()) {
                if (!allowed.test(m.group())) {
                    bad = m.group();
                    break;
                }
            }
            if (bad != null) {
                if (lk.action() == Action.BLOCK) {
                    return new Result(Action.BLOCK, "links", bad, lk.reason(), message);
                }
                flagged = true;
                fRule = "links";
                fMatched = bad;
                fReason = lk.reason();
                text = censor(LINK, text, allowed);
            }
        }

        // Normalized from the original message, not the link-censored text; leeted is true only
        // when normalizing changed more than case, e.g. "h3llo" becomes "hello", while plain
        // "hello" skips the second pass.
        String norm = normalize(message);
        boolean leeted = !norm.equals(message.toLowerCase(Locale.ROOT));
        for (Rule rule : rules) {
            for (Pattern p : rule.patterns()) {
                // Matches against text, which may already carry earlier censoring, so starred
                // spans don't match again.
                Matcher m = p.matcher(text);
                if (m.find()) {
                    if (rule.action() == Action.BLOCK) {
                        return new Result(Action.BLOCK, rule.id(), m.group(), rule.reason(), message);
                    }
                    if (!flagged) {
                        flagged = true;
                        fRule = rule.id();
                        fMatched = m.group();
                        fReason = rule.reason();
                    }
                    // Stars every match of this pattern at equal length; later censoring rules
                    // still apply, but only the first flag is kept.
                    text = censor(p, text, s -> false);
                } else if (leeted) {
                    Matcher nm = p.matcher(norm);
                    if (nm.find()) {
                        return new Result(Action.BLOCK, rule.id(), nm.group(), rule.reason(), message);
                    }
                }
            }
        }

        Caps cp = caps;
        if (cp.enabled()) {
            int letters = 0, upper = 0;
            // Counts letters in the already-censored text; stars are not letters.
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (Character.isLetter(ch)) {
                    letters++;
                    if (Character.isUpperCase(ch)) upper++;
                }
            }
            // Integer percentage: 9 uppercase of 10 letters gives 90 > 70 and flags, 7 of 10 gives
            // 70 and passes.
            if (letters > 0 && letters >= cp.minLetters() && upper * 100 / letters > cp.maxPercent()) {
                // The whole message is lowercased, not just the uppercase runs.
                text = text.toLowerCase(Locale.ROOT);
                if (!flagged) {
                    flagged = true;
                    fRule = "caps";
                    fMatched = message;
                    fReason = cp.reason();
                }
            }
        }

        if (!flagged) return Result.clean(message);
        // Carries the first flagged stage's rule, match and reason, but text has every stage's
        // changes applied.
        return new Result(Action.CENSOR, fRule, fMatched, fReason, text);
    }

    /** Records the offense, tells the player, alerts staff in-game and on Discord. */
    public void report(Player player, Result r, String original) {
        OffenseStore offenses = plugin.offenses();
        // r.rule() is dereferenced here, so report expects a flagged result.
        if (offensesEnabled && offenses != null && !ignoredRules.contains(r.rule().toLowerCase(Locale.ROOT))) {
            offenses.record(new OffenseStore.Offense(0, player.getUniqueId(), player.getName(),
                    ReinCore.serverName(), r.rule(), r.action().name(), r.matched(),
                    storeMessages ? original : "", System.currentTimeMillis()));
        }

        boolean block = r.action() == Action.BLOCK;
        player.sendMessage(plugin.msg(block ? "filter-blocked" : "filter-censored",
                Placeholder.unparsed("reason", r.reason())));

        if (alertsInGame) {
            // Unparsed placeholders keep player-written text from being read as MiniMessage tags.
            Component alert = Text.parse(alertFormat,
                    Placeholder.unparsed("player", player.getName()),
                    Placeholder.unparsed("rule", r.rule()),
                    Placeholder.unparsed("action", r.action().name()),
                    Placeholder.unparsed("message", original));
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission(alertPermission)) staff.sendMessage(alert);
            }
            // The console gets the alert whenever in-game alerts are on, regardless of any
            // permission.
            Bukkit.getConsoleSender().sendMessage(alert);
        }

        DiscordWebhook hook = webhook;
        if (discordEnabled && hook.isConfigured()) {
            hook.send(new DiscordWebhook.Embed()
                    .title("Chat filter: " + r.rule())
                    .color(embedColor)
                    .field("Player", player.getName() + "\n`" + player.getUniqueId() + "`", true)
                    .field("Action", r.action().name(), true)
                    .field("Server", ReinCore.serverName(), true)
                    .field("Reason", r.reason(), false)
                    .field("Message", "```" + original.replace("`", "'") + "```", false)
                    .footer("ReinChat")
                    .timestamp(Instant.now()));
        }
    }

    /** Returns "fast", "repeat" or null. Passing checks are recorded as the new state. */
    private String spamCheck(UUID id, String message, Spam sp) {
        long now = System.currentTimeMillis();
        // computeIfAbsent plus the lock keeps two messages from the same player from both passing
        // on stale state. The key drops everything outside a-z0-9 after lowercasing, so "Hi!!"
        // repeats "hi". An empty key never counts as a repeat. With 1000 ms delay and a 10 s
        // window: accepted at 0, same text at 500 is fast, at 3000 is repeat, and different text
        // at 3000 passes.
        State s = states.computeIfAbsent(id, k -> new State());
        synchronized (s) {
            if (now - s.last < sp.minDelayMs()) return "fast";
            String key = message.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (!key.isEmpty() && key.equals(s.lastKey) && now - s.last < sp.repeatMs()) return "repeat";
            s.last = now;
            s.lastKey = key;
            return null;
        }
    }

    private static boolean whitelisted(String match, List<String> whitelist) {
        String host = match.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "");
        host = host.split("[/:]", 2)[0];
        for (String w : whitelist) {
            if (host.equals(w) || host.endsWith("." + w)) return true;
        }
        return false;
    }

    private static String censor(Pattern p, String text, Predicate<String> keep) {
        // quoteReplacement makes stars and kept text literal, so a "$" or backslash in a kept link
        // is not read as a group reference.
        return p.matcher(text).replaceAll(mr -> {
            String g = mr.group();
            return Matcher.quoteReplacement(keep.test(g) ? g : "*".repeat(g.length()));
        });
    }

    /** Undoes the common leetspeak/accent tricks so rules see the word someone meant to write. */
    private static String normalize(String s) {
        // Drops markup, decomposes accented letters and removes combining marks and invisible
        // format characters, lowercases, then maps digits and symbols; "Ç4t" becomes "cat".
        String n = Normalizer.normalize(MARKUP.matcher(s).replaceAll(""), Normalizer.Form.NFD)
                .replaceAll("[\\p{M}\\p{Cf}]", "")
                .toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            sb.append(switch (c) {
                case '0' -> 'o';
                case '1' -> 'i';
                case '3' -> 'e';
                case '4', '@' -> 'a';
                case '5', '$' -> 's';
                case '7' -> 't';
                default -> c;
            });
        }
        return sb.toString();
    }

    private static Action action(String s) {
        try {
            // Trimmed and uppercased, so " censor" works; any unknown name falls back to BLOCK.
            return Action.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Action.BLOCK;
        }
    }
}
