/*
 * Builds a paged 54-slot chest menu that lists chat tags sorted by id, 45 per page, with a bottom
 * row holding a preview of the current tag, a reset button and page arrows. Each opened page gets
 * a fresh holder that maps slot numbers to actions. The click handler looks the clicked slot up in
 * that map, applies a select or reset through the chat manager, and then reopens the page so
 * labels and lore show the new state. Every click or drag in a view whose top inventory carries
 * that holder is cancelled. Texts come from the "tag-menu." config section, with built-in
 * defaults.
 */
package rein.me.chat.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import rein.me.chat.ChatManager;
import rein.me.chat.ReinChat;
import rein.me.core.text.Text;

public final class TagMenu implements Listener {
  /**
   * Five rows of nine slots; the sixth row (slots 45 to 53) is kept for the preview and controls.
   */
  private static final int PAGE_SIZE = 45;

  private enum ActionType { SELECT, RESET, PREVIOUS, NEXT }
  /**
   * tagId is used only by SELECT and page only by PREVIOUS and NEXT; the other actions carry "" or
   * a page value that is never read.
   */
  private record Action(ActionType type, String tagId, int page) {}

  /**
   * Marks an inventory as belonging to this menu and holds that page's slot-to-action map;
   * inventory stays null until openPage finishes filling it.
   */
  private static final class MenuHolder implements InventoryHolder {
    private Inventory inventory;
    private final Map<Integer, Action> actions = new HashMap<>();
    private final int page;
    private MenuHolder(int page) { this.page = page; }
    @Override public @NotNull Inventory getInventory() { return inventory; }
  }

  private final ReinChat plugin;

  public TagMenu(ReinChat plugin) { this.plugin = plugin; }

  public void open(Player player) { openPage(player, 0); }

  /**
   * Keys are looked up under the "tag-menu." prefix, and the fallback is returned when the key is
   * absent.
   */
  private String config(String path, String fallback) {
    return plugin.getConfig().getString("tag-menu." + path, fallback);
  }

  /**
   * Both numbers are expected one-based; openPage adds one to its zero-based values before
   * calling.
   */
  private String pageSuffix(int page, int maxPage) {
    return config("titles.page-format", " <gray>({page}/{max-page})")
        .replace("{page}", String.valueOf(page))
        .replace("{max-page}", String.valueOf(maxPage));
  }

  private void openPage(Player player, int page) {
    List<ChatManager.Tag> tags = plugin.chat().allTags().stream()
        .sorted(Comparator.comparing(ChatManager.Tag::id))
        .toList();
    // Java integer division truncates toward zero, so 0 tags gives (0-1)/45 = 0 and one empty
    // page, 45 tags gives 44/45 = 0, and 46 tags gives 45/45 = 1, a second page.
    int maxPage = Math.max(0, (tags.size() - 1) / PAGE_SIZE);
    // Clamping lets a stale NEXT action, stored before tags were removed, still open the last
    // existing page.
    int safePage = Math.max(0, Math.min(page, maxPage));

    MenuHolder holder = new MenuHolder(safePage);
    String title = config("titles.main", "<dark_gray>Tags") + pageSuffix(safePage + 1, maxPage + 1);
    Inventory inv = Bukkit.createInventory(holder, 54, Text.parse(title));
    // Every slot gets a pane first, so empty grid slots and unused control slots show filler, and
    // real items overwrite it.
    fill(inv, 0, 54);

    String selectedTag = plugin.chat().selectedTag(player);
    int start = safePage * PAGE_SIZE;
    int end = Math.min(start + PAGE_SIZE, tags.size());
    for (int i = start; i < end; i++) {
      ChatManager.Tag tag = tags.get(i);
      boolean unlocked = plugin.chat().canUse(player, tag);
      // The stored selection is matched against tag ids without regard to case.
      boolean selected = selectedTag != null && tag.id().equalsIgnoreCase(selectedTag);

      List<Component> lore = new ArrayList<>();
      if (!tag.description().isBlank()) {
        lore.add(noItalic(Text.parse(tag.description())));
        lore.add(Component.empty());
      }
      if (selected) {
        lore.add(Text.parse(config("selected.status", "<green>Currently equipped")));
        lore.add(Text.parse(config("selected.description", "<gray>This is your active chat tag.")));
      } else if (unlocked) {
        lore.add(Text.parse(config("unlocked.status", "<green>Unlocked")));
        lore.add(Text.parse(config("unlocked.description", "<gray>Click to equip this tag.")));
      } else {
        lore.add(Text.parse(config("locked.status", "<red>Locked")));
        lore.add(Text.parse(config("locked.description", "<gray>You haven't unlocked this tag yet.")));
      }

      // A tag that is selected but no longer usable still shows red dye, while its name gets the
      // equipped label, because the selected branch is checked first.
      Material material = !unlocked ? Material.RED_DYE : Material.NAME_TAG;
      ItemStack stack = new ItemStack(material);
      ItemMeta meta = stack.getItemMeta();
      Component display = noItalic(Text.parse(tag.display()));
      if (selected) {
        display = display.append(noItalic(Text.parse(config("labels.equipped", "  <green>[Equipped]"))));
      } else if (!unlocked) {
        display = display.append(noItalic(Text.parse(config("labels.locked", "  <red>[Locked]"))));
      }
      meta.displayName(noItalic(display));
      meta.lore(lore.stream().map(TagMenu::noItalic).toList());
      stack.setItemMeta(meta);
      // i - start maps the page's tags onto slots 0 to 44.
      add(holder, inv, i - start, stack, new Action(ActionType.SELECT, tag.id(), safePage));
    }

    // No action is registered for the preview, so clicking it only triggers the cancel.
    inv.setItem(45, currentTagPreview(player, selectedTag));

    if (safePage > 0) {
      // On zero-based page 2, the previous page is one-based page 2, so safePage is already the
      // number to show.
      add(holder, inv, 48, item(Material.SPECTRAL_ARROW, config("navigation.previous.name", "<yellow>← Previous Page"),
          config("navigation.previous.description", "<gray>Go to page {page}").replace("{page}", String.valueOf(safePage))),
          new Action(ActionType.PREVIOUS, "", safePage - 1));
    }
    add(holder, inv, 49, item(Material.RED_DYE, config("items.reset.name", "<red>Reset Tag"),
        config("items.reset.description", "<gray>Remove your currently equipped tag"), " ",
        config("items.reset.footer", "<dark_gray>Return to having no tag")),
        new Action(ActionType.RESET, "", 0));
    // With safePage at 1 and maxPage at 1 there is no next arrow; the next description shows
    // safePage + 2, the one-based number of the next page.
    if (safePage < maxPage) {
      add(holder, inv, 50, item(Material.SPECTRAL_ARROW, config("navigation.next.name", "<yellow>Next Page →"),
          config("navigation.next.description", "<gray>Go to page {page}").replace("{page}", String.valueOf(safePage + 2))),
          new Action(ActionType.NEXT, "", safePage + 1));
    }

    // The holder gets its inventory only after all items are placed, just before the view opens.
    holder.inventory = inv;
    player.openInventory(inv);
  }

  private ItemStack currentTagPreview(Player player, String selectedTag) {
    ItemStack stack = new ItemStack(Material.NAME_TAG);
    ItemMeta meta = stack.getItemMeta();
    meta.displayName(noItalic(Text.parse(config("preview.name", "<gold>Currently Equipped"))));
    List<Component> lore = new ArrayList<>();
    ChatManager.Tag tag = plugin.chat().findTag(selectedTag);
    // The preview shows the tag only when it still exists and the player may use it; otherwise it
    // shows the empty text.
    if (tag != null && plugin.chat().canUse(player, tag)) {
      lore.add(Text.parse(config("preview.active-label", "<gray>Your active chat tag:")));
      lore.add(noItalic(Text.parse(tag.display())));
      lore.add(Component.empty());
      lore.add(Text.parse(config("preview.active-status", "<green>Active")));
    } else {
      lore.add(Text.parse(config("preview.empty-label", "<gray>No tag equipped.")));
      lore.add(Component.empty());
      lore.add(Text.parse(config("preview.empty-description", "<dark_gray>Select an unlocked tag above.")));
    }
    meta.lore(lore.stream().map(TagMenu::noItalic).toList());
    stack.setItemMeta(meta);
    return stack;
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onClick(InventoryClickEvent event) {
    // The click is cancelled before any other check, so clicks in the player's own inventory below
    // the menu are blocked too.
    if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) return;
    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player)) return;
    int slot = event.getRawSlot();
    // Raw slots at or past the top inventory's size belong to the player's inventory and are
    // ignored.
    if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;
    Action action = holder.actions.get(slot);
    if (action == null) return;
    switch (action.type()) {
      case SELECT -> {
        ChatManager.Tag tag = plugin.chat().findTag(action.tagId());
        if (tag == null) {
          player.sendMessage(Text.parse(config("messages.tag-missing", "<red>That tag no longer exists.")));
          // Reopening rebuilds the page from current data, so the missing tag drops out of the
          // list.
          openPage(player, holder.page);
          return;
        }
        if (!plugin.chat().canUse(player, tag)) {
          player.sendMessage(Text.parse(config("messages.tag-locked", "<red>You haven't unlocked this tag yet.")));
          openPage(player, holder.page);
          return;
        }
        plugin.chat().setTag(player, tag.id());
        player.sendMessage(plugin.msg(player, "tag-set", Placeholder.component("tag", Text.parse(tag.display()))));
        openPage(player, holder.page);
      }
      case RESET -> {
        // Passing null clears the selection; the page kept in the holder is reopened, not the 0
        // stored in the action.
        plugin.chat().setTag(player, null);
        player.sendMessage(plugin.msg(player, "tag-cleared"));
        openPage(player, holder.page);
      }
      case PREVIOUS, NEXT -> openPage(player, action.page());
    }
  }

  @EventHandler
  public void onDrag(InventoryDragEvent event) {
    if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) event.setCancelled(true);
  }

  /**
   * Each lore string is parsed and un-italicised in order, and a call with no lore strings gives
   * an empty lore list.
   */
  public static ItemStack item(Material material, String name, String... loreLines) {
    List<Component> lore = new ArrayList<>();
    for (String line : loreLines) lore.add(noItalic(Text.parse(line)));
    ItemStack stack = new ItemStack(material);
    ItemMeta meta = stack.getItemMeta();
    meta.displayName(noItalic(Text.parse(name)));
    meta.lore(lore);
    stack.setItemMeta(meta);
    return stack;
  }

  /**
   * Clears the italic style that item names and lore otherwise show by default.
   */
  private static Component noItalic(Component component) {
    return component.decoration(TextDecoration.ITALIC, false);
  }

  /**
   * Fills slots from inclusive to exclusive with one unnamed gray pane whose tooltip is hidden.
   */
  public static void fill(Inventory inv, int from, int to) {
    ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
    ItemMeta meta = pane.getItemMeta();
    meta.displayName(Component.text(" "));
    meta.setHideTooltip(true);
    pane.setItemMeta(meta);
    for (int i = from; i < to; i++) inv.setItem(i, pane);
  }

  /**
   * Item and action are written under the same slot, so adding to a used slot replaces both.
   */
  private static void add(MenuHolder holder, Inventory inv, int slot, ItemStack item, Action action) {
    inv.setItem(slot, item);
    holder.actions.put(slot, action);
  }
}
