/*
 * Turns configured placeholders in a chat message into rich components: the held item becomes its
 * display name, and inventory or ender-chest placeholders become clickable links to copies of
 * those containers taken at send time. apply checks permissions and a per-player cooldown,
 * captures the needed state through Tasks.callSync, and stores each container copy in a bounded,
 * insertion-ordered map under a random UUID. It then rewrites the message by flattening it into
 * styled text runs and splicing the replacement in. A click runs the view command carrying that
 * UUID, and open looks the copy up and shows it in a chest inventory whose ViewHolder makes the
 * click and drag handlers cancel changes. The key lists start empty, so load must run before any
 * placeholder is recognised, and cleanup drops expired copies and old cooldown entries.
 */
package rein.me.chat.show;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import rein.me.chat.ReinChat;
import rein.me.core.text.Text;
import rein.me.core.util.Tasks;

/**
 * Detects item / inventory / ender-chest placeholders in a player's message,
 * captures a snapshot at send time, and replaces the placeholder with an
 * interactive component. Clicking an inventory link opens a read-only view of
 * the snapshot ({@code /reinchat view <id>}, no pickup possible).
 */
public final class ShowManager implements Listener {

    /**
     * Selects the config path, chest size and slot layout that build uses for a stored copy.
     */
    private enum Type { INVENTORY, ENDERCHEST }

    /**
     * items holds cloned stacks, owner is the sender's name used in titles and links, and expires
     * is an absolute epoch-millisecond deadline checked by open and cleanup.
     */
    private record Snapshot(UUID id, String owner, Type type, ItemStack[] items, long expires) {}

    /**
     * Each field is null when that part was not requested, and item is also null when the main
     * hand holds air.
     */
    private record Capture(ItemStack item, Snapshot inventory, Snapshot enderChest) {}

    /** Open inventories created by us carry this holder so listeners can find them. */
    private static final class ViewHolder implements InventoryHolder {
        /**
         * Set by build after creation, because Bukkit.createInventory needs the holder first.
         */
        Inventory inventory;
        @NotNull @Override public Inventory getInventory() { return inventory; }
    }

    private final ReinChat plugin;
    /**
     * Player UUID to the epoch-millisecond time of their last successful show; cleanup drops
     * entries older than an hour.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Insertion order lets removeEldestEntry drop the oldest copy: with a limit of 200, storing
     * the 201st evicts the first one stored. The limit is read on every put, so a reload takes
     * effect at the next store.
     */
    private final Map<UUID, Snapshot> snapshots = Collections.synchronizedMap(
            new LinkedHashMap<UUID, Snapshot>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Snapshot> eldest) {
                    return size() > maxSnapshots;
                }
            });

    /**
     * Lowercased keys, volatile so lists written by load are seen by threads calling apply.
     */
    private volatile List<String> itemKeys = List.of();
    private volatile List<String> invKeys = List.of();
    private volatile List<String> ecKeys = List.of();
    /**
     * Defaults until load replaces them with config values.
     */
    private volatile long cooldownMs = 10_000;
    private volatile long lifetimeMs = 300_000;
    private volatile int maxSnapshots = 200;

    public ShowManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------
    // Config
    // ------------------------------------------------------------------

    public void load() {
        FileConfiguration c = plugin.getConfig();
        this.itemKeys = lower(c.getStringList("show.item.placeholders"));
        this.invKeys = lower(c.getStringList("show.inventory.placeholders"));
        this.ecKeys = lower(c.getStringList("show.enderchest.placeholders"));
        // Config values are in seconds: a cooldown-seconds of 10 becomes 10000 ms. A zero cooldown
        // lets every show through, since now - last is never below 0.
        this.cooldownMs = c.getLong("show.cooldown-seconds", 10) * 1000;
        this.lifetimeMs = c.getLong("show.snapshot-lifetime-seconds", 300) * 1000;
        this.maxSnapshots = c.getInt("show.max-snapshots", 200);
    }

    // ------------------------------------------------------------------
    // Placeholder detection + component substitution
    // ------------------------------------------------------------------

    /**
     * Scans {@code message} for show-placeholders the player has permission for,
     * snapshots the matching state from their inventory/ender-chest, and returns
     * the message with the placeholders replaced by interactive components.
     *
     * @return the rewritten message, or the original if nothing matched / denied.
     */
    public Component apply(Player player, Component message) {
        // Lowercased to match the keys, which load also lowercases.
        String plain = Text.plain(message).toLowerCase(Locale.ROOT);

        // Each kind is wanted only if one of its keys appears and the player has that kind's
        // permission, so one message can show several kinds.
        boolean wantItem = has(plain, itemKeys) && player.hasPermission("reinchat.show.item");
        boolean wantInv = has(plain, invKeys) && player.hasPermission("reinchat.show.inventory");
        boolean wantEc = has(plain, ecKeys) && player.hasPermission("reinchat.show.enderchest");
        if (!wantItem && !wantInv && !wantEc) {
            return message;
        }

        long now = System.currentTimeMillis();
        // With cooldownMs 10000 and a last show 3000 ms ago, 3000 < 10000, so the sender is told
        // and the message passes through unchanged.
        if (!player.hasPermission("reinchat.show.bypasscooldown")) {
            Long last = cooldowns.get(player.getUniqueId());
            if (last != null && now - last < cooldownMs) {
                player.sendMessage(plugin.msg(player, "show-cooldown"));
                return message;
            }
        }

        // Inventory contents are read synchronously through the scheduler.
        Capture cap = Tasks.callSync(plugin, () -> capture(player, wantItem, wantInv, wantEc), null);
        // A null capture leaves the message untouched and records no cooldown.
        if (cap == null) {
            return message;
        }

        // The cooldown starts only once a capture exists, stamped with the time read before the
        // check.
        cooldowns.put(player.getUniqueId(), now);

        // A missing held item only informs the player; its placeholder stays as typed, while
        // inventory and ender-chest links are still applied.
        if (wantItem) {
            if (cap.item() == null) {
                player.sendMessage(plugin.msg(player, "show-no-item"));
            } else {
                Component item = cap.item().displayName();
                // A stack of 16 reads as the item name followed by a gray " x16"; single items get
                // no count.
                if (cap.item().getAmount() > 1) {
                    item = item.append(Component.text(" x" + cap.item().getAmount(), NamedTextColor.GRAY));
                }
                message = replace(message, itemKeys, item);
            }
        }
        if (wantInv && cap.inventory() != null) {
            message = replace(message, invKeys, link(cap.inventory(), "inventory"));
        }
        if (wantEc && cap.enderChest() != null) {
            message = replace(message, ecKeys, link(cap.enderChest(), "enderchest"));
        }
        return message;
    }

    /**
     * Runs inside Tasks.callSync; stacks are cloned so later changes to the player's inventory
     * don't alter what was shown.
     */
    private Capture capture(Player player, boolean wantItem, boolean wantInv, boolean wantEc) {
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack item = wantItem && !held.getType().isAir() ? held.clone() : null;

        Snapshot inv = wantInv ? snapshotInventory(player) : null;
        Snapshot ec = wantEc ? snapshotEnderChest(player) : null;
        return new Capture(item, inv, ec);
    }

    /** Storage(36) + armor(4) + offhand(1), raw slot order. */
    private Snapshot snapshotInventory(Player player) {
        // Layout of data: 0-35 storage contents (Bukkit keeps the hotbar at 0-8), 36-39 armor as
        // returned, 40 off hand; slots stay null when a source array is shorter.
        PlayerInventory pi = player.getInventory();
        ItemStack[] data = new ItemStack[41];
        ItemStack[] storage = pi.getStorageContents();
        ItemStack[] armor = pi.getArmorContents();
        for (int i = 0; i < Math.min(36, storage.length); i++) {
            data[i] = copy(storage[i]);
        }
        for (int i = 0; i < Math.min(4, armor.length); i++) {
            data[36 + i] = copy(armor[i]);
        }
        data[40] = copy(pi.getItemInOffHand());
        return store(new Snapshot(UUID.randomUUID(), player.getName(), Type.INVENTORY, data, expiry()));
    }

    /**
     * The copy's length follows the player's ender chest, while build shows at most its first 27
     * slots.
     */
    private Snapshot snapshotEnderChest(Player player) {
        ItemStack[] ec = player.getEnderChest().getContents();
        ItemStack[] data = new ItemStack[ec.length];
        for (int i = 0; i < ec.length; i++) {
            data[i] = copy(ec[i]);
        }
        return store(new Snapshot(UUID.randomUUID(), player.getName(), Type.ENDERCHEST, data, expiry()));
    }

    /**
     * Storing here may evict the oldest copy through removeEldestEntry.
     */
    private Snapshot store(Snapshot s) {
        snapshots.put(s.id(), s);
        return s;
    }

    private long expiry() {
        return System.currentTimeMillis() + lifetimeMs;
    }

    /** Configured display and hover text, clicking runs the view command for the snapshot. */
    private Component link(Snapshot s, String path) {
        // Both texts fall back to defaults when the config path is missing; the owner name is
        // inserted unparsed so MiniMessage tags in a name are not interpreted.
        FileConfiguration c = plugin.getConfig();
        Component display = Text.parse(c.getString("show." + path + ".display", "[" + path + "]"),
                Placeholder.unparsed("player", s.owner()));
        Component hover = Text.parse(c.getString("show." + path + ".hover", "<gray>Click to view"),
                Placeholder.unparsed("player", s.owner()));
        // The link carries only the UUID; open resolves it later and refuses it once expired or
        // evicted.
        return display
                .hoverEvent(HoverEvent.showText(hover))
                .clickEvent(ClickEvent.runCommand("/reinchat view " + s.id()));
    }

    /**
     * Replaces the first case-insensitive occurrence of the first key found in the
     * message with {@code replacement}.
     */
    private static Component replace(Component message, List<String> keys, Component replacement) {
        // Keys are tried in list order and only the first key found is replaced, once, so a
        // message holding the same key twice keeps its second occurrence as text.
        List<Seg> segs = flatten(message);
        boolean changed = false;
        for (String key : keys) {
            if (spliceFirst(segs, key, replacement)) {
                changed = true;
                break;
            }
        }
        // No match returns the original component rather than a rebuilt tree.
        if (!changed) {
            return message;
        }
        // The result is a flat list of children under an empty root; each run already carries its
        // fully merged style, so the original nesting is not needed.
        List<Component> parts = new ArrayList<>();
        for (Seg s : segs) {
            parts.add(s.opaque() != null ? s.opaque() : Component.text(s.text(), s.style()));
        }
        return Component.empty().children(parts);
    }

    /** A run of text with its resolved style, or an opaque non-text component. */
    private record Seg(String text, Style style, Component opaque) {}

    /**
     * Segments come out in document order, a node's own text before its children's.
     */
    private static List<Seg> flatten(Component root) {
        List<Seg> out = new ArrayList<>();
        collect(root, Style.empty(), out);
        return out;
    }

    /** Non-text components are kept whole (without children); their children are flattened separately. */
    private static void collect(Component node, Style inherited, List<Seg> out) {
        // Merge lets the node's own style override what it inherits, giving each run its effective
        // style.
        Style style = inherited.merge(node.style());
        if (node instanceof TextComponent tc) {
            if (!tc.content().isEmpty()) {
                out.add(new Seg(tc.content(), style, null));
            }
        } else {
            // A non-text node becomes one opaque segment, stripped of children so they are not
            // emitted twice, with the merged style applied directly.
            out.add(new Seg("", style, node.children(List.of()).style(style)));
        }
        for (Component child : node.children()) {
            collect(child, style, out);
        }
    }

    /**
     * Matches {@code key} against the concatenated text segments and replaces the
     * matched range with {@code replacement}, keeping the surrounding text styled.
     */
    private static boolean spliceFirst(List<Seg> segs, String key, Component replacement) {
        // Only text segments form the searchable string, and pos below advances only on them, so
        // match indices line up with segment offsets.
        StringBuilder sb = new StringBuilder();
        for (Seg s : segs) {
            if (s.opaque() == null) {
                sb.append(s.text());
            }
        }
        // Quote makes the key literal, so brackets or dots in a placeholder are not regex syntax.
        Matcher m = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE).matcher(sb);
        if (!m.find()) {
            return false;
        }
        int start = m.start();
        int end = m.end();
        List<Seg> out = new ArrayList<>();
        int pos = 0;
        boolean inserted = false;
        // Example: runs "Look at " and "[INV] now" with key "[inv]" give start 8, end 13; the
        // first run (0-8) does not overlap and is kept, the second (8-17) gets no prefix, the
        // replacement, then the suffix substring(5) = " now".
        for (Seg s : segs) {
            if (s.opaque() != null) {
                out.add(s);
                continue;
            }
            int segStart = pos;
            int segEnd = pos + s.text().length();
            pos = segEnd;
            if (segEnd > start && segStart < end) {
                if (segStart < start) {
                    out.add(new Seg(s.text().substring(0, start - segStart), s.style(), null));
                }
                // A match spanning several runs gets one replacement, placed at the first
                // overlapping run.
                if (!inserted) {
                    out.add(new Seg("", Style.empty(), replacement));
                    inserted = true;
                }
                if (segEnd > end) {
                    out.add(new Seg(s.text().substring(end - segStart), s.style(), null));
                }
                continue;
            }
            out.add(s);
        }
        // The caller's list is updated in place so replace rebuilds from the spliced segments.
        segs.clear();
        segs.addAll(out);
        return true;
    }

    // ------------------------------------------------------------------
    // View (read-only snapshot inventory)
    // ------------------------------------------------------------------

    public void open(Player viewer, String idString) {
        if (!viewer.hasPermission("reinchat.view")) {
            viewer.sendMessage(plugin.msg(viewer, "no-permission"));
            return;
        }
        UUID id;
        try {
            // A malformed id is reported the same way as an expired one.
            id = UUID.fromString(idString);
        } catch (IllegalArgumentException e) {
            viewer.sendMessage(plugin.msg(viewer, "show-expired"));
            return;
        }

        Snapshot s = snapshots.get(id);
        // Expired copies stay in the map until cleanup or eviction, but are refused here.
        if (s == null || s.expires() < System.currentTimeMillis()) {
            viewer.sendMessage(plugin.msg(viewer, "show-expired"));
            return;
        }
        viewer.openInventory(build(s));
    }

    private Inventory build(Snapshot s) {
        ViewHolder holder = new ViewHolder();
        // The title comes from the same config section as the link texts.
        String path = (s.type() == Type.ENDERCHEST) ? "enderchest" : "inventory";
        Component title = Text.parse(plugin.getConfig().getString("show." + path + ".title",
                "<dark_gray><player>"), Placeholder.unparsed("player", s.owner()));

        Inventory inv;
        ItemStack[] d = s.items();
        if (s.type() == Type.ENDERCHEST) {
            // Ender-chest copies fill slots 0-26 directly; further entries are not shown.
            inv = Bukkit.createInventory(holder, 27, title);
            for (int i = 0; i < Math.min(27, d.length); i++) put(inv, i, d[i]);
        } else {
            inv = Bukkit.createInventory(holder, 54, title);
            // Bottom two rows are filler; armor and offhand are placed over part of them.
            ItemStack pane = filler();
            for (int i = 36; i < 54; i++) inv.setItem(i, pane);
            // Storage index 9 lands in slot 0, and hotbar index 0 in slot 27.
            for (int i = 9; i < 36; i++) put(inv, i - 9, d[i]);     // main 0..26
            for (int i = 0; i < 9; i++) put(inv, 27 + i, d[i]);     // hotbar 27..35
            // armor (helmet..boots) goes at slots 45..48, offhand at 50
            put(inv, 45, d[39]);
            put(inv, 46, d[38]);
            put(inv, 47, d[37]);
            put(inv, 48, d[36]);
            put(inv, 50, d[40]);
        }
        // Links the holder back to this inventory so getHolder().getInventory() returns it.
        holder.inventory = inv;
        return inv;
    }

    /**
     * Null slots are skipped, leaving filler panes where armor or off hand were empty.
     */
    private static void put(Inventory inv, int slot, ItemStack item) {
        if (item != null) {
            inv.setItem(slot, item);
        }
    }

    /**
     * One pane with its tooltip hidden is created per build and set into every filler slot.
     */
    private static ItemStack filler() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.setHideTooltip(true);
        pane.setItemMeta(meta);
        return pane;
    }

    // Viewer can never modify the snapshot.
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // The check uses the top inventory, so clicks in the viewer's own inventory below are
        // cancelled too, which also blocks shift-clicking items into the view.
        if (e.getView().getTopInventory().getHolder() instanceof ViewHolder) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // Drags arrive as their own event type and need a separate cancel.
        if (e.getView().getTopInventory().getHolder() instanceof ViewHolder) {
            e.setCancelled(true);
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle / helpers
    // ------------------------------------------------------------------

    public void forget(UUID id) {
        // Only clears the cooldown; that player's copies remain until expiry or eviction.
        cooldowns.remove(id);
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        // Iterating a view of a synchronized map requires holding its lock.
        synchronized (snapshots) {
            snapshots.values().removeIf(s -> s.expires() < now);
        }
        // Prune stale cooldown entries.
        cooldowns.values().removeIf(t -> now - t > 3_600_000);
    }

    /**
     * Plain substring test; callers pass text and keys already lowercased.
     */
    private static boolean has(String plain, List<String> keys) {
        for (String k : keys) {
            if (plain.contains(k)) return true;
        }
        return false;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server locale.
     */
    private static List<String> lower(List<String> in) {
        return in.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    /**
     * Null stays null so empty slots remain empty in the copy.
     */
    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }
}
