/*
 * PlaceholderAPI expansion "reinchat". It answers from what the plug-in already exposes:
 * %reinchat_tag% the selected tag's display (empty when none or no longer allowed),
 * %reinchat_chatcolor% the selected colour, %reinchat_nick% the nickname or the name, and
 * %reinchat_channel% the active channel's id or "global". Anything else is left unanswered.
 */
package rein.me.chat.hook;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import rein.me.chat.ChatManager;
import rein.me.chat.ReinChat;
import rein.me.chat.channel.ChannelManager;

/** The %reinchat_...% placeholders. */
public final class ReinChatExpansion extends PlaceholderExpansion {

    private final ReinChat plugin;

    public ReinChatExpansion(ReinChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "reinchat";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Kept registered when PlaceholderAPI reloads its expansions. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        if (player == null) {
            return null;
        }
        switch (params) {
            case "tag" -> {
                // Checked again on use, as the chat line does, so a lost tag shows as empty.
                ChatManager.Tag tag = plugin.chat().findTag(plugin.chat().selectedTag(player));
                return tag != null && plugin.chat().canUse(player, tag) ? tag.display() : "";
            }
            case "chatcolor" -> {
                String color = plugin.chat().selectedColor(player);
                return color == null ? "" : color;
            }
            case "nick" -> {
                // The name as chat shows it, in MiniMessage form: tags the player may not use stay
                // escaped, so the nickname can't change the text it is placed into.
                return MiniMessage.miniMessage().serialize(plugin.nick().displayName(player));
            }
            case "channel" -> {
                ChannelManager.Channel channel = plugin.channels().active(player);
                return channel == null ? "global" : channel.id();
            }
            default -> {
                return null;
            }
        }
    }
}
