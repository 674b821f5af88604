/*
 * Stand-in for the Paper server's player: offline id from the name, op flag, permission grants,
 * world "world", ping 0, inventories, an open view, and everything it receives kept as lines in
 * MiniMessage form.
 */
package stub.paper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.permissions.PermissionDefault;

/** A player of the stand-in server; {@link #received()} holds the messages it got. */
public final class StubPlayer implements Player {

    private final StubServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final StubInventory.Own inventory = new StubInventory.Own(this);
    private final StubInventory enderChest = new StubInventory(this, 27, Component.text("Ender Chest"));
    private volatile boolean op;
    private volatile boolean online;
    private volatile Location location;
    private StubView openView;

    StubPlayer(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = new Location(server.world, 0, 64, 0);
    }

    /** Every message this player got, oldest first, each in MiniMessage form. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Every sound played to this player, as "sound volume pitch". */
    public List<String> sounds() {
        synchronized (sounds) {
            return List.copyOf(sounds);
        }
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void grant(String node, boolean value) {
        grants.put(node, value);
    }

    void moveTo(Location to) {
        this.location = to;
    }

    /** Takes the item at a raw slot of the open view out (a click nobody cancelled picks it up). */
    void pickUp(int rawSlot) {
        getOpenInventory().setItem(rawSlot, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    /** A grant or denial wins; else the default a plugin.yml declares; else operators have it. */
    @Override
    public boolean hasPermission(String node) {
        // Only the exact node is looked up here, while Bukkit also applies the children of
        // declared permissions, so a parent node granted here does not grant its children.
        Boolean granted = grants.get(node);
        if (granted != null) return granted;
        PermissionDefault declared = server.permissionDefault(node);
        return declared != null ? declared.getValue(op) : op;
    }

    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        String line = MiniMessage.miniMessage().serialize(message);
        synchronized (received) {
            received.add(line);
        }
        server.echo("[" + name + "] " + line);
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public int getPing() {
        // Always 0 here, where Bukkit gives the client's measured latency in milliseconds.
        return 0;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void chat(String msg) {
        server.chat(this, msg);
    }

    @Override
    public void updateCommands() {
        // no client to send the command list to
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        String line = sound + " " + volume + " " + pitch;
        synchronized (sounds) {
            sounds.add(line);
        }
        server.echo("[" + name + "] sound " + line);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.sendPluginMessage(source, channel, message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is called here, whereas in Paper a handler can cancel that event,
        // and then the inventory stays shut and the method returns null.
        if (openView != null) closeInventory();
        Component title = inventory instanceof StubInventory s ? s.title : Component.empty();
        openView = new StubView(this, inventory, title);
        server.echo("[" + name + "] opened " + MiniMessage.miniMessage().serialize(title));
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            // panes with a hidden tooltip show nothing to read, so they are left out
            if (item != null && !item.getItemMeta().isHideTooltip()) server.echo("[" + name + "]   " + i + ": " + describe(item));
        }
        return openView;
    }

    private static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) sb.append(" name ").append(MiniMessage.miniMessage().serialize(meta.displayName()));
        if (meta.hasLore()) {
            sb.append(" lore");
            for (Component line : meta.lore()) sb.append(" | ").append(MiniMessage.miniMessage().serialize(line));
        }
        return sb.toString();
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open, Bukkit gives the crafting view, whose top is the 2x2 crafting grid;
        // here a new view over the player's own inventory is built on each call.
        return openView != null ? openView : new StubView(this, inventory, Component.text("Crafting"));
    }

    @Override
    public void closeInventory() {
        StubView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        server.echo("[" + name + "] closed " + MiniMessage.miniMessage().serialize(view.title()));
    }

    @Override
    public String toString() {
        return "StubPlayer{" + name + "}";
    }
}
