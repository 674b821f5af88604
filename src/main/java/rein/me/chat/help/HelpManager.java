/*
 * Sends the help text from help.yml. A server answers its own /help before a plug-in's command
 * gets the chance, so besides serving the /help executor this listener catches a player's "/help"
 * and "/?" as they are typed, cancels them and answers itself. Placeholders are applied for a
 * player; the console gets the text as written.
 */
package rein.me.chat.help;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

import rein.me.chat.ReinChat;
import rein.me.core.hook.Placeholders;
import rein.me.core.text.Text;

/** Player help from help.yml, for /help and /?. */
public final class HelpManager implements Listener {

    private final ReinChat plugin;

    public HelpManager(ReinChat plugin) {
        this.plugin = plugin;
    }

    /** Sends help.yml's lines to the sender, one message a line. */
    public void execute(CommandSender sender) {
        for (String line : plugin.helpConfig().getStringList("lines")) {
            sender.sendMessage(Text.parse(sender instanceof Player p ? Placeholders.apply(p, line) : line));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String label = event.getMessage().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (label.equals("/help") || label.equals("/?")) {
            event.setCancelled(true);
            execute(event.getPlayer());
        }
    }
}
