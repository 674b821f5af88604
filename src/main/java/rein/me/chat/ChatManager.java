/*
 * Loads group formats, tags, colour presets, free colours and permission bundles from three
 * configuration files into read-only snapshots. Each snapshot is held in a volatile field, so
 * async chat threads read a complete collection while load() swaps in new ones on reload. Group
 * resolution walks the groups in config order. Tag and colour checks combine admin status,
 * per-item permissions, the free list and bundles. A player's choices are stored in the DataStore
 * under "tag" and "color". They are checked against permissions again every time they are used, so
 * a player who loses a permission simply stops seeing the choice, while the stored value stays.
 */
package rein.me.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

import rein.me.core.data.DataStore;
import rein.me.core.text.Text;

/**
 * Chat system: group formats, custom tags, and chat colors (presets /
 * permission-gated hex).
 */
public final class ChatManager {

    /** A group format in the first-match chain. */
    public record GroupFormat(String id, String permission, String team, String prefix, String format) {
    }

    /** A custom tag. */
    public record Tag(String id, String display, String permission, String description) {
    }

    private final ReinChat plugin;
    private final DataStore store;

    /**
     * Built-in default, used until load() runs. Its format also becomes the default format on the
     * first load.
     */
    private volatile GroupFormat fallback =
            new GroupFormat("default", "", "", "", "<prefix> <tag><name> <dark_gray>» <gray><message>");
    private volatile boolean teamsEnabled = true;
    private volatile boolean teamFallback = false;
    /**
     * Kept in config order; group() returns the first match, so order decides priority.
     */
    private volatile List<GroupFormat> groups = List.of();
    private volatile Map<String, Tag> tags = Map.of();
    /**
     * Keys are lowercase preset names; values are MiniMessage tags, or legacy strings passed
     * through by toSpec.
     */
    private volatile Map<String, String> colors = Map.of();
    /**
     * Always a subset of the keys in colors, because load() drops names that are not presets.
     */
    private volatile Set<String> freeColors = Set.of();
    private volatile Map<String, Bundle> bundles = Map.of();

    /**
     * Holds only colour and tag ids that existed when load() ran, all lowercase.
     */
    private record Bundle(String permission, List<String> colors, List<String> tags) {
    }

    /**
     * @param plugin owning plugin
     * @param store  data store
     */
    public ChatManager(ReinChat plugin, DataStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** @return whether the player is an admin */
    public boolean isAdmin(Player player) {
        // Ops and holders of reinchat.admin pass every tag, colour and formatting check in this
        // class.
        return player.isOp() || player.hasPermission("reinchat.admin");
    }

    /**
     * Loads / reloads formats, tags and colors.
     */
    public void load() {
        FileConfiguration c = plugin.getConfig();

        FileConfiguration ranks = plugin.globalConfig();

        // The format falls back to the previous default, so a missing key keeps the last loaded
        // value; the prefix falls back to blank. This is set before the group loop, so groups
        // without a format inherit the new default.
        fallback = new GroupFormat("default", "", "",
                ranks.getString("default-group.prefix", ""),
                ranks.getString("default-group.format", fallback.format()));

        teamsEnabled = ranks.getBoolean("scoreboard-teams.enabled", true);
        teamFallback = ranks.getBoolean("scoreboard-teams.fallback-to-team-prefix", false);

        List<GroupFormat> list = new ArrayList<>();
        ConfigurationSection gs = ranks.getConfigurationSection("groups");
        if (gs != null) {
            for (String id : gs.getKeys(false)) {
                ConfigurationSection g = gs.getConfigurationSection(id);
                if (g == null) {
                    continue;
                }
                // The optional "group" key only changes the default permission: id "vip" gives
                // "group.vip", and with group "donor" it gives "group.donor".
                String groupName = g.getString("group", id);
                list.add(new GroupFormat(id,
                        g.getString("permission", "group." + groupName),
                        g.getString("team", ""),
                        g.getString("prefix", ""),
                        g.getString("format", fallback.format())));
            }
        }
        groups = List.copyOf(list);

        FileConfiguration tagCfg = plugin.tagsConfig();
        Map<String, Tag> tagMap = new LinkedHashMap<>();
        for (String id : tagCfg.getKeys(false)) {
            ConfigurationSection t = tagCfg.getConfigurationSection(id);
            if (t == null) {
                continue;
            }
            // Tag ids are lowercased for lookup, while the default display keeps the original case
            // ("Vip" shows "[Vip]"). Keys that differ only by case overwrite each other.
            String key = id.toLowerCase(Locale.ROOT);
            tagMap.put(key, new Tag(key,
                    t.getString("display", "[" + id + "]"),
                    t.getString("permission", ""),
                    t.getString("description", "")));
        }
        tags = Collections.unmodifiableMap(tagMap);

        Map<String, String> colorMap = new LinkedHashMap<>();
        ConfigurationSection cs = c.getConfigurationSection("chat-colors");
        if (cs != null) {
            for (String name : cs.getKeys(false)) {
                // Invalid values are logged and skipped, so they never appear as presets.
                String spec = toSpec(cs.getString(name));
                if (spec != null) {
                    colorMap.put(name.toLowerCase(Locale.ROOT), spec);
                } else {
                    plugin.getLogger().warning("Invalid chat-colors entry: " + name);
                }
            }
        }
        colors = Collections.unmodifiableMap(colorMap);

        Set<String> free = new HashSet<>();
        // Checked against this load's colorMap, not the field, so the free list matches the new
        // presets.
        for (String name : c.getStringList("free-colors")) {
            String key = name.toLowerCase(Locale.ROOT);
            if (colorMap.containsKey(key)) {
                free.add(key);
            } else {
                plugin.getLogger().warning("free-colors references unknown color: " + name);
            }
        }
        freeColors = Set.copyOf(free);

        FileConfiguration bundleCfg = plugin.permissionBundlesConfig();
        ConfigurationSection bs = bundleCfg.getConfigurationSection("bundles");
        Map<String, Bundle> bundleMap = new LinkedHashMap<>();
        if (bs != null) {
            for (String id : bs.getKeys(false)) {
                ConfigurationSection b = bs.getConfigurationSection(id);
                if (b == null) {
                    continue;
                }
                // The default permission uses the id as written, while the map key below is
                // lowercased.
                String permission = b.getString("permission", "reinchat.bundle." + id);
                List<String> bundleColors = new ArrayList<>();
                // Unknown colour and tag names are logged and left out, so bundles only ever grant
                // loaded ids.
                for (String name : b.getStringList("colors")) {
                    String key = name.toLowerCase(Locale.ROOT);
                    if (colorMap.containsKey(key)) {
                        bundleColors.add(key);
                    } else {
                        plugin.getLogger().warning("Permission bundle '" + id + "' references unknown color: " + name);
                    }
                }
                List<String> bundleTags = new ArrayList<>();
                for (String name : b.getStringList("tags")) {
                    String key = name.toLowerCase(Locale.ROOT);
                    if (tagMap.containsKey(key)) {
                        bundleTags.add(key);
                    } else {
                        plugin.getLogger().warning("Permission bundle '" + id + "' references unknown tag: " + name);
                    }
                }
                bundleMap.put(id.toLowerCase(Locale.ROOT), new Bundle(permission,
                        List.copyOf(bundleColors), List.copyOf(bundleTags)));
            }
        }
        bundles = Collections.unmodifiableMap(bundleMap);
    }

    /**
     * Resolves the player's group format: the first group matching the scoreboard team
     * or permission, then the team-prefix fallback, then the default.
     */
    public GroupFormat group(Player player) {
        // With teams disabled, only permissions match and the team fallback never applies.
        Team team = teamsEnabled ? teamOf(player) : null;
        for (GroupFormat g : groups) {
            // Within one group, a team match is checked before the permission, but an earlier
            // group matching on permission still wins over a later group matching on team.
            if (team != null && !g.team().isBlank() && g.team().equalsIgnoreCase(team.getName())) {
                return g;
            }
            if (player.hasPermission(g.permission())) {
                return g;
            }
        }
        if (team != null && teamFallback) {
            // The team prefix is turned into MiniMessage text so ChatListener can parse it back
            // into a component as it does group prefixes. The synthetic group uses the default
            // format.
            String prefix = MiniMessage.miniMessage().serialize(team.prefix());
            return new GroupFormat("team:" + team.getName(), "", team.getName(), prefix, fallback.format());
        }
        return fallback;
    }

    private Team teamOf(Player player) {
        // Looks up the main scoreboard by player name, so teams on other scoreboards are not seen.
        return Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(player.getName());
    }

    private boolean hasBundleTag(Player player, String tagId) {
        // True if any bundle lists the id and the player holds that bundle's permission.
        for (Bundle bundle : bundles.values()) {
            if (bundle.tags().contains(tagId) && player.hasPermission(bundle.permission())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBundleColor(Player player, String colorName) {
        for (Bundle bundle : bundles.values()) {
            if (bundle.colors().contains(colorName) && player.hasPermission(bundle.permission())) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the player may use hex chat colours */
    public boolean canUseHex(Player player) {
        return isAdmin(player) || player.hasPermission("reinchat.color.hex");
    }

    /** @return the tag with the given id, or {@code null} */
    public Tag findTag(String id) {
        // Lookup ignores case; a null id gives null rather than an exception.
        return id == null ? null : tags.get(id.toLowerCase(Locale.ROOT));
    }

    /** @return whether the player may use the tag */
    public boolean canUse(Player p, Tag t) {
        if (isAdmin(p)) {
            return true;
        }
        String tagId = t.id().toLowerCase(Locale.ROOT);
        // A blank tag permission makes the tag free for everyone; otherwise a direct permission or
        // a bundle grants it.
        return t.permission().isBlank() || p.hasPermission(t.permission()) || hasBundleTag(p, tagId);
    }

    /** @return every loaded tag the player may use */
    public Collection<Tag> availableTags(Player p) {
        List<Tag> out = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (canUse(p, t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Selects the tag by id, or clears it with {@code null}. */
    public void setTag(Player p, String idOrNull) {
        if (idOrNull == null) {
            // The id is stored as given, with no check or lowercasing; findTag lowercases it when
            // read.
            store.remove(p.getUniqueId(), "tag");
        } else {
            store.set(p.getUniqueId(), "tag", idOrNull);
        }
    }

    /** Renders the player's selected tag (with description hover), or empty. */
    public Component renderTag(Player p) {
        // The stored tag is checked again on every render, so a tag whose permission is lost, or
        // which was removed from config, renders as empty.
        Tag t = findTag(store.getString(p.getUniqueId(), "tag", null));
        if (t != null && canUse(p, t)) {
            Component c = Text.parse(t.display());
            if (!t.description().isBlank()) {
                c = c.hoverEvent(HoverEvent.showText(Text.parse(t.description())));
            }
            // The trailing space separates the tag from what follows in formats like
            // "<tag><name>"; with no tag nothing is added, so no stray space appears.
            return c.append(Component.space());
        }
        return Component.empty();
    }

    // --- chat colour ---

    /** @return the canonical spec for a preset, or {@code null} */
    public String preset(String name) {
        return name == null ? null : colors.get(name.toLowerCase(Locale.ROOT));
    }

    /** @return the names of every loaded colour preset */
    public List<String> allColorNames() {
        return List.copyOf(colors.keySet());
    }

    /**
     * @return whether the player may use the named preset
     */
    public boolean canUseColor(Player player, String name) {
        if (name == null) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        // Names that are not presets return false even for admins.
        return colors.containsKey(key) && (isAdmin(player) || freeColors.contains(key)
                || player.hasPermission("reinchat.color." + key) || hasBundleColor(player, key));
    }

    /** @return every loaded tag */
    public List<Tag> allTags() {
        return List.copyOf(tags.values());
    }

    /** @return the player's saved tag id, or {@code null} */
    public String selectedTag(Player player) {
        return store.getString(player.getUniqueId(), "tag", null);
    }

    /** @return the player's saved colour key, or {@code null} */
    public String selectedColor(Player player) {
        return store.getString(player.getUniqueId(), "color", null);
    }

    /** @return the preset names this player is allowed to use */
    public List<String> availableColorNames(Player p) {
        List<String> out = new ArrayList<>();
        for (String name : colors.keySet()) {
            if (canUseColor(p, name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** Resolves a stored selection key (preset name or raw hex) into a MiniMessage
     *  spec, or {@code null} when absent/not permitted. */
    public String resolveColor(Player p, String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase(Locale.ROOT);
        String preset = colors.get(k);
        // A preset name takes priority over hex; a preset the player may not use gives null, not a
        // fallback.
        if (preset != null) {
            return canUseColor(p, k) ? preset : null;
        }
        // For example "#FF8800" is lowercased to "#ff8800", matches, and becomes "<#ff8800>" only
        // if canUseHex allows it; "#ff88" fails the match and gives null.
        if (k.matches("#[0-9a-f]{6}") && canUseHex(p)) {
            return "<" + k + ">";
        }
        return null;
    }

    /** Selects a chat colour by preset name or raw hex, or clears it with {@code null}. */
    public void setColor(Player p, String keyOrNull) {
        if (keyOrNull == null) {
            store.remove(p.getUniqueId(), "color");
        } else {
            // Stored lowercase with no validation; chatColor checks it against presets and
            // permissions when it is read.
            store.set(p.getUniqueId(), "color", keyOrNull.toLowerCase(Locale.ROOT));
        }
    }

    /** Resolves the player's chat colour (preset or hex) to a MiniMessage spec. */
    public String chatColor(Player p) {
        return resolveColor(p, store.getString(p.getUniqueId(), "color", null));
    }

    /** @return what the player is allowed to use inside the chat message. */
    public Text.Allow allow(Player p) {
        // Admins get legacy codes, hex and gradients; other players get each one by its own
        // permission.
        boolean admin = isAdmin(p);
        return new Text.Allow(
                admin || p.hasPermission("reinchat.chat.legacy"),
                admin || p.hasPermission("reinchat.chat.hex"),
                admin || p.hasPermission("reinchat.chat.gradient"));
    }

    /** Normalizes a config colour value to a MiniMessage spec, or {@code null}. */
    private static String toSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.trim();
        // Values that already start with "<", "&" or "§" are returned trimmed but otherwise
        // unchecked.
        if (s.startsWith("<") || s.startsWith("&") || s.startsWith("§")) {
            return s;
        }
        String lower = s.toLowerCase(Locale.ROOT);
        // A hex value such as "#FFAA00" becomes "<#ffaa00>", and a named colour such as "Gold"
        // becomes "<gold>"; anything else gives null, and load() logs and skips it.
        if (TextColor.fromHexString(lower) != null) {
            return "<" + lower + ">";
        }
        if (NamedTextColor.NAMES.value(lower) != null) {
            return "<" + lower + ">";
        }
        return null;
    }
}
