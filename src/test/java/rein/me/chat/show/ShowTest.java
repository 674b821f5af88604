/*
 * Show links: [item], [inv] and [ec] in public chat, the read-only copies behind
 * /reinchat view, the cooldown, an empty hand, an expired link, and a placeholder split over
 * differently styled text.
 */
package rein.me.chat.show;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rein.me.chat.PluginTest;

/**
 * Steve and Alex come from PluginTest's setup; Steve gets the filter bypass, so his show lines
 * aren't changed by the filter. Each test has Steve chat with placeholders, reads the rendered
 * line Alex received, pulls the view ids out by link text and runs /reinchat view as Alex to
 * inspect the copy.
 */
class ShowTest extends PluginTest {

    @BeforeEach
    void bypassFilter() {
        server.perm(steve, "reinchat.filter.bypass", true);
    }

    /** The view ids in the line, by the link's text. */
    private static Map<String, String> links(String line) {
        Map<String, String> ids = new HashMap<>();
        // Captures the 36-character id and the bracketed label, so a link ending in "[inventory]"
        // maps "inventory" to its id; the [item] hover has no click link and is not collected.
        Matcher m = Pattern.compile("/reinchat view ([0-9a-f-]{36})'><hover:show_text:'<gray>Click to view'>\\[(\\w+)]").matcher(line);
        while (m.find()) ids.put(m.group(2), m.group(1));
        return ids;
    }

    @Test
    void itemInventoryAndEnderChestLinksOpenReadOnlyCopies() {
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD, 2));
        steve.getEnderChest().setItem(4, new ItemStack(Material.DIAMOND));
        steve.chat("look [item] [inv] [ec]");
        String line = last(alex);
        assertTrue(line.contains("look <hover:show_item:diamond_sword:2>[Diamond Sword] x2</hover> <click:run_command:"), line);
        Map<String, String> ids = links(line);
        // Emptying the slot after chatting shows the view is a snapshot: the sword is still at 27,
        // where hotbar slot 0 appears in the view.
        steve.getInventory().setItem(0, null);

        alex.chat("/reinchat view " + ids.get("inventory"));
        Inventory top = alex.getOpenInventory().getTopInventory();
        assertEquals(Material.DIAMOND_SWORD, top.getItem(27).getType());
        // Both a click and a drag are cancelled, which keeps the copy read-only.
        assertTrue(server.click(alex, 27).isCancelled());
        InventoryDragEvent drag = new InventoryDragEvent(alex.getOpenInventory());
        Bukkit.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());

        alex.chat("/reinchat view " + ids.get("enderchest"));
        top = alex.getOpenInventory().getTopInventory();
        assertEquals(27, top.getSize());
        assertEquals(Material.DIAMOND, top.getItem(4).getType());
    }

    @Test
    void emptyHandCooldownAndExpiredLinkEachSayWhy() throws Exception {
        steve.chat("my [item]");
        assertTrue(steve.received().stream().anyMatch(l -> l.endsWith("You aren't holding an item.")));
        // On failure the placeholder is left as plain text and the line is still sent.
        assertTrue(last(alex).endsWith("my [item]"));
        steve.chat("my [inv]");
        assertTrue(steve.received().stream().anyMatch(l -> l.endsWith("Wait a moment before showing items again.")));
        assertTrue(last(alex).endsWith("my [inv]"));

        plugin.getConfig().set("show.cooldown-seconds", 0);
        plugin.getConfig().set("show.snapshot-lifetime-seconds", 0);
        // load() rereads the changed settings; with a zero lifetime, the 5 ms sleep is enough for
        // the snapshot to expire.
        plugin.show().load();
        steve.chat("[inv]");
        String id = links(last(alex)).get("inventory");
        Thread.sleep(5);
        alex.chat("/reinchat view " + id);
        assertTrue(last(alex).endsWith("That snapshot has expired."));
    }

    @Test
    void placeholderSplitOverStyledRunsIsReplacedKeepingTheRest() {
        server.perm(steve, "reinchat.chat.legacy", true);
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // With legacy codes allowed, &c splits the placeholder into two runs, yet [IT&cem] is
        // still matched without regard to case, and the colors around it are kept.
        steve.chat("a [IT&cem] &ab");
        assertTrue(last(alex).endsWith("a <hover:show_item:diamond>[Diamond]</hover><red> </red><green>b"), last(alex));
    }
}
