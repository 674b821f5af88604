/*
 * Delivers private messages between players. When the recipient is on this server, delivery is
 * local; otherwise the message goes out as a network packet, and its outcome comes back later as a
 * separate result packet. Local sends go through sendMessage, which checks for self-messaging,
 * presence and the recipient's ignore list. It then shows both sides a formatted line, alerts
 * socialspy staff and points each player's reply target at the other. Remote sends publish a
 * PRIVATE_MESSAGE; the receiving server runs receiveNetwork and answers with a PRIVATE_RESULT,
 * which handleNetworkResult turns into the sender's echo or an error. Reply targets and socialspy
 * flags live only in memory, while ignore lists are stored per player.
 */
package rein.me.chat.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import rein.me.chat.ReinChat;
import rein.me.chat.network.NetworkManager;
import rein.me.chat.protocol.Bodies;
import rein.me.chat.protocol.PacketType;
import rein.me.core.data.DataStore;
import rein.me.core.text.Text;

/**
 * Handles private messaging between players, reply targets, ignore lists and socialspy.
 *
 * Reply targets are cached in memory (keyed by sender UUID, valued by the last
 * recipient), so a reply points at whoever was last messaged or who last
 * messaged you. Ignored players persist in the data store under {@code ignored}.
 */
public final class PrivateMessageManager implements Listener {

    /**
     * Data store key, held under each player's UUID, for the list of ignored players kept as UUID
     * strings.
     */
    private static final String IGNORED_KEY = "ignored";

    /** A last-known chat partner: enough to find them locally or send cross-server. */
    private record Peer(UUID id, String name) {}

    /** Placeholder target id for network results when the target was not found. */
    private static final UUID NOBODY = new UUID(0L, 0L);

    /**
     * Socialspy switches kept in memory only; staff receive copies only while they also hold the
     * reinchat.socialspy permission, as checked in the notify methods.
     */
    private final Set<UUID> socialSpyEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player's UUID to the partner reply goes to; it is overwritten on every send and
     * receive, so it holds the latest partner in either direction.
     */
    private final Map<UUID, Peer> replyTargets = new ConcurrentHashMap<>();

    private final ReinChat plugin;
    private final DataStore store;

    public PrivateMessageManager(ReinChat plugin, DataStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Local delivery path, also reached from sendByName and reply once the target is found on this
     * server. The checks run in order, so a self-message is reported before presence or ignore are
     * looked at.
     */
    public void sendMessage(final Player sender, final Player target, final String message) {
        if (sender == null || target == null || message == null || message.isBlank()) {
            return;
        }

        if (sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(plugin.msg(sender, "msg-self"));
            return;
        }

        if (!target.isOnline()) {
            sender.sendMessage(plugin.msg(sender, "msg-player-not-found"));
            return;
        }

        // Only the target's ignore list is consulted, so the message is blocked when the recipient
        // ignores the sender; the sender's own list plays no part.
        if (isIgnoring(target, sender)) {
            sender.sendMessage(plugin.msg(sender, "msg-ignored-by-target", Placeholder.unparsed("player", target.getName())));
            return;
        }

        // Both sides get the same text through different configured formats; with the defaults the
        // sender sees [To target] message and the recipient sees [From sender] message.
        final Component sentMsg     = formatMessage(sender.getName(), target.getName(), message, "private-message-sent");
        final Component receivedMsg = formatMessage(sender.getName(), target.getName(), message, "private-message-received");

        sender.sendMessage(sentMsg);
        target.sendMessage(receivedMsg);

        notifySocialSpy(sender, target, message);

        // After this each side's reply points at the other, so either player can answer without
        // naming anyone.
        setReply(sender, target.getUniqueId(), target.getName());
        setReply(target, sender.getUniqueId(), sender.getName());
    }

    /**
     * An exact local name match delivers immediately; any other name is handed to the network.
     */
    public void sendByName(Player sender, String targetName, String message) {
        if (sender == null || targetName == null || message == null || message.isBlank()) {
            return;
        }

        Player local = Bukkit.getPlayerExact(targetName);
        if (local != null) {
            sendMessage(sender, local, message);
            return;
        }

        // Not on this server: ask the network to deliver it cross-server.
        if (!sendRemote(sender, targetName, message)) {
            // Reached only when there is no network or cross-server messaging is off. A successful
            // publish does not show whether the name exists remotely; that arrives later through
            // handleNetworkResult.
            sender.sendMessage(plugin.msg(sender, "msg-player-not-found"));
        }
    }

    public void reply(Player player, String message) {
        if (player == null || message == null || message.isBlank()) {
            return;
        }

        // The remembered peer carries both UUID and name: the UUID finds them on this server, and
        // the name addresses them remotely.
        Peer peer = replyTargets.get(player.getUniqueId());
        if (peer == null) {
            player.sendMessage(plugin.msg(player, "reply-no-target"));
            return;
        }

        // Prefer a local delivery when they are on this server right now; otherwise
        // route the reply cross-server using the remembered name.
        Player target = Bukkit.getPlayer(peer.id());
        if (target != null && target.isOnline()) {
            sendMessage(player, target, message);
            return;
        }

        // A failed publish also forgets the reply target, so the next reply reports that there is
        // no target instead of trying the same peer again.
        if (!sendRemote(player, peer.name(), message)) {
            replyTargets.remove(player.getUniqueId());
            player.sendMessage(plugin.msg(player, "msg-player-not-found"));
        }
    }

    /** Publishes a cross-server private message. False if there is no network or private messaging over it is off. */
    private boolean sendRemote(Player sender, String targetName, String message) {
        NetworkManager net = plugin.network();
        if (net == null || !net.privateOn()) {
            return false;
        }
        // The body carries the sender's UUID as well as the name, so the receiving server can
        // check ignore lists against the sender's identity and set a reply target back.
        net.send(sender, PacketType.PRIVATE_MESSAGE, "", new Bodies.PrivateMessage(
                sender.getUniqueId(), sender.getName(), targetName, message).encode());
        return true;
    }

    /** Receives a cross-server private message addressed at a player on this server. */
    public void receiveNetwork(String originServer, Bodies.PrivateMessage pm) {
        // Runs on the recipient's server. Each outcome, whether not found, ignored or delivered,
        // is answered to the origin server with a result packet.
        Player target = Bukkit.getPlayerExact(pm.target());
        if (target == null) {
            sendResult(originServer, pm.sender(), NOBODY, pm.target(), Bodies.PrivateResult.Status.NOT_FOUND, "");
            return;
        }

        // Honour ignore against the sender's real UUID (carried over the wire).
        if (getIgnoredIds(target).contains(pm.sender().toString())) {
            sendResult(originServer, pm.sender(), target.getUniqueId(), target.getName(), Bodies.PrivateResult.Status.IGNORED, "");
            return;
        }

        // Only the recipient sees the message here. The sender's echo is built on the origin
        // server from the DELIVERED result, which is why the message text travels back with it.
        Component msg = formatMessage(pm.senderName(), target.getName(), pm.message(), "private-message-received");
        target.sendMessage(msg);
        setReply(target, pm.sender(), pm.senderName());

        sendResult(originServer, pm.sender(), target.getUniqueId(), target.getName(), Bodies.PrivateResult.Status.DELIVERED, pm.message());
    }

    /** Relays the outcome of a cross-server send back to the original sender. */
    public void handleNetworkResult(Bodies.PrivateResult result) {
        // The sender may have left the origin server since sending; in that case the result is
        // dropped.
        Player sender = Bukkit.getPlayer(result.sender());
        if (sender == null) {
            return;
        }
        switch (result.status()) {
            case DELIVERED -> {
                sender.sendMessage(formatMessage(sender.getName(), result.target(), result.message(), "private-message-sent"));
                // Sets only the sender's reply target; the recipient's reply target was already
                // set by receiveNetwork on its own server.
                setReply(sender, result.targetId(), result.target());
            }
            case IGNORED -> sender.sendMessage(plugin.msg(sender, "msg-ignored-by-target", Placeholder.unparsed("player", result.target())));
            case NOT_FOUND -> sender.sendMessage(plugin.msg(sender, "msg-player-not-found"));
            default -> { }
        }
    }

    /**
     * Addresses the result packet to the origin server and skips it silently when there is no
     * network.
     */
    private void sendResult(String originServer, UUID senderId, UUID targetId, String targetName, Bodies.PrivateResult.Status status, String message) {
        NetworkManager net = plugin.network();
        if (net == null) {
            return;
        }
        net.send(PacketType.PRIVATE_RESULT, originServer, new Bodies.PrivateResult(senderId, targetId, targetName, status, message).encode());
    }

    /** Toggles ignore for the given target; persists immediately. */
    public void toggleIgnore(Player player, Player target) {
        if (player == null || target == null) {
            return;
        }
        if (player.getUniqueId().equals(target.getUniqueId())) {
            player.sendMessage(plugin.msg(player, "ignore-self"));
            return;
        }

        UUID targetId = target.getUniqueId();
        // getIgnoredIds returns a fresh copy, so edits here take effect only once saveIgnoredIds
        // writes the whole list back.
        List<String> ignored = getIgnoredIds(player);

        // A successful remove means the target was ignored, so the toggle un-ignores; otherwise
        // the id is appended. In both cases the full list is rewritten.
        if (ignored.remove(targetId.toString())) {
            saveIgnoredIds(player, ignored);
            player.sendMessage(plugin.msg(player, "ignore-removed", Placeholder.unparsed("player", target.getName())));
        } else {
            ignored.add(targetId.toString());
            saveIgnoredIds(player, ignored);
            player.sendMessage(plugin.msg(player, "ignore-added", Placeholder.unparsed("player", target.getName())));
        }
    }

    public boolean isIgnoring(Player recipient, Player sender) {
        if (recipient == null || sender == null) {
            return false;
        }
        // Entries are compared as UUID strings, matching how toggleIgnore stores them.
        return getIgnoredIds(recipient).contains(sender.getUniqueId().toString());
    }

    private List<String> getIgnoredIds(Player player) {
        return new ArrayList<>(store.getStringList(player.getUniqueId(), IGNORED_KEY));
    }

    /** Stores the ignore list, then flushes the store. */
    private void saveIgnoredIds(Player player, List<String> ignored) {
        // Flushes right after setting so the change is written out without waiting for another
        // save.
        store.set(player.getUniqueId(), IGNORED_KEY, ignored);
        store.flush(plugin, true);
    }

    private void setReply(Player player, UUID targetId, String targetName) {
        replyTargets.put(player.getUniqueId(), new Peer(targetId, targetName));
    }

    /**
     * Copies a channel message to socialspy staff, excluding only the sender. The channel name is
     * parsed into a component so its formatting tags render, while the sender name and message are
     * inserted literally.
     */
    public void notifyChannelSocialSpy(Player sender, String channel, String message) {
        if (sender == null || channel == null || message == null) {
            return;
        }

        // Falls back to the built-in format when the config key is absent.
        String format = plugin.getConfig().getString("private-messages.channel-socialspy-format",
                "<dark_gray>[SocialSpy] <gray><sender> <dark_gray>in <channel><dark_gray>: <gray><message>");
        Component spyMessage = Text.parse(format,
                Placeholder.unparsed("sender", sender.getName()),
                Placeholder.component("channel", Text.parse(channel)),
                Placeholder.unparsed("message", message));

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }
            if (!staff.hasPermission("reinchat.socialspy")) {
                continue;
            }
            if (isSocialSpyEnabled(staff)) {
                staff.sendMessage(spyMessage);
            }
        }
    }

    /**
     * Called only after a local delivery. Sender and recipient are skipped even if they are
     * spying, since they already see the message.
     */
    private void notifySocialSpy(Player sender, Player target, String message) {
        String format = plugin.getConfig().getString("private-messages.socialspy-format",
                "<dark_gray>[SocialSpy] <gray><sender> -> <target>: <message>");
        Component spyMessage = Text.parse(format,
                Placeholder.unparsed("sender", sender.getName()),
                Placeholder.unparsed("target", target.getName()),
                Placeholder.unparsed("message", message));

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }
            if (staff.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }

            if (staff.hasPermission("reinchat.socialspy") && isSocialSpyEnabled(staff)) {
                staff.sendMessage(spyMessage);
            }
        }
    }

    /**
     * Looks up private-messages.formats.<messageKey>. The fallback depends on the key: the sent
     * default names the target, and any other key names the sender.
     */
    private Component formatMessage(String sender, String target, String message, String messageKey) {
        String format = plugin.getConfig().getString("private-messages.formats." + messageKey,
                messageKey.equals("private-message-sent") ? "<gray>[To <white><target></white>] <message>"
                        : "<gray>[From <white><sender></white>] <message>");
        return Text.parse(format,
                Placeholder.unparsed("sender", sender),
                Placeholder.unparsed("target", target),
                Placeholder.unparsed("message", message));
    }

    /** Toggles socialspy state in-memory. Returns true if enabled. */
    public boolean toggleSocialSpy(Player player) {
        UUID id = player.getUniqueId();
        // The remove call also serves as the test: true means spying was on and is now off.
        if (socialSpyEnabled.remove(id)) {
            return false;
        }
        socialSpyEnabled.add(id);
        return true;
    }

    public boolean isSocialSpyEnabled(Player player) {
        return player != null && socialSpyEnabled.contains(player.getUniqueId());
    }

    /** Clears reply targets and socialspy state for a player leaving. */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the quitting player's own entries are removed. Other players' reply targets that
        // point at them remain, so a later reply to them takes the cross-server route by name.
        UUID id = event.getPlayer().getUniqueId();
        socialSpyEnabled.remove(id);
        replyTargets.remove(id);
    }
}
