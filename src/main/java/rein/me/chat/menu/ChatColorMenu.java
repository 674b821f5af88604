/*
 * Chest menu of the chat colour presets. Each preset sits in the top five rows, named in its own
 * colour with the icon config.yml's chat-color-icons gives it and marked selected, unlocked or
 * locked as TagMenu marks tags; slot 49 resets. The menu remembers, per player, the inventory it
 * opened and which preset each slot holds; the entry goes when that inventory closes or forget is
 * called. choose() is the one place a colour is selected or cleared, used by clicks here and by
 * /chatcolor, so both give the same messages.
 */
package rein.me.chat.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

import rein.me.chat.ChatManager;
import rein.me.chat.ReinChat;
import rein.me.core.text.Text;

/**
 * Chat colour selection menu. As a listener it cancels every click and drag in the inventories it
 * opened.
 */
public final class ChatColorMenu implements Listener {
    /** Presets fill slots 0 to 44; the bottom row is kept for the reset item. */
    private static final int PRESET_SLOTS = 45;
    private static final int RESET_SLOT = 49;
    /** No formatting rights: a colour name is shown as text, only coloured by its spec. */
    private static final Text.Allow PLAIN = new Text.Allow(false, false, false);

    /** An open menu: its inventory and the preset name behind each preset slot. */
    private record Menu(Inventory inventory, Map<Integer, String> presets) {}

    private final ReinChat plugin;
    private final Map<UUID, Menu> open = new HashMap<>();

    public ChatColorMenu(ReinChat plugin) {
        this.plugin = plugin;
    }

    private String config(String path, String fallback) {
        return plugin.getConfig().getString("color-menu." + path, fallback);
    }

    public void open(Player player) {
        ChatManager chat = plugin.chat();
        String selected = chat.selectedColor(player);
        Inventory inv = Bukkit.createInventory(null, 54, Text.parse(config("title", "<dark_gray>Chat Colors")));
        TagMenu.fill(inv, 0, 54);
        Map<Integer, String> presets = new HashMap<>();
        List<String> names = chat.allColorNames();
        // There is no paging: presets past the 45th are not shown.
        for (int slot = 0; slot < Math.min(names.size(), PRESET_SLOTS); slot++) {
            String name = names.get(slot);
            boolean unlocked = chat.canUseColor(player, name);
            // As in TagMenu, the stored choice shows as selected even when it is locked now.
            String status = name.equals(selected) ? config("selected", "<green>Currently selected")
                    : unlocked ? config("unlocked", "<gray>Click to select this color")
                    : config("locked", "<red>Locked");
            Material icon = Material.matchMaterial(plugin.getConfig().getString("chat-color-icons." + name, "PAPER"));
            inv.setItem(slot, TagMenu.item(icon == null ? Material.PAPER : icon, chat.preset(name) + name, status));
            presets.put(slot, name);
        }
        inv.setItem(RESET_SLOT, TagMenu.item(Material.RED_DYE, config("reset.name", "<red>Reset Color"),
                config("reset.description", "<gray>Chat in your default color")));
        open.put(player.getUniqueId(), new Menu(inv, presets));
        player.openInventory(inv);
    }

    /**
     * Selects a preset or {@code #rrggbb} colour, or clears it with {@code null}. A colour is kept
     * only when ChatManager.resolveColor accepts it for this player; otherwise the message says
     * why.
     */
    public void choose(Player player, String keyOrNull) {
        ChatManager chat = plugin.chat();
        if (keyOrNull == null) {
            chat.setColor(player, null);
            player.sendMessage(plugin.msg(player, "color-cleared"));
            return;
        }
        String spec = chat.resolveColor(player, keyOrNull);
        if (spec == null) {
            String why = chat.preset(keyOrNull) != null ? "color-locked"
                    : keyOrNull.matches("#[0-9a-fA-F]{6}") ? "color-no-hex" : "color-invalid";
            player.sendMessage(plugin.msg(player, why, Placeholder.unparsed("color", keyOrNull)));
            return;
        }
        chat.setColor(player, keyOrNull);
        player.sendMessage(plugin.msg(player, "color-set",
                Placeholder.component("color", Text.player(keyOrNull, PLAIN, spec))));
    }

    /** Drops the player's menu entry. */
    public void forget(UUID id) {
        open.remove(id);
    }

    private Menu menuOf(UUID id, Inventory top) {
        Menu menu = open.get(id);
        return menu != null && menu.inventory().equals(top) ? menu : null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Menu menu = menuOf(player.getUniqueId(), event.getView().getTopInventory());
        if (menu == null) return;
        // Every click is cancelled while the menu is on top, the player's own inventory included.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        String name = menu.presets().get(slot);
        if (name == null && slot != RESET_SLOT) return;
        // Checked again here, since permissions or presets may have changed since the menu opened.
        choose(player, name);
        open(player);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (menuOf(event.getWhoClicked().getUniqueId(), event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Reopening after a click closes the old inventory after the new entry is stored, so only
        // an entry for the inventory being closed is dropped.
        if (menuOf(event.getPlayer().getUniqueId(), event.getInventory()) != null) {
            forget(event.getPlayer().getUniqueId());
        }
    }
}
